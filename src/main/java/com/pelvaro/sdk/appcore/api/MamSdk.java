package com.pelvaro.sdk.appcore.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.sdk.appcore.client.CemMamClient;
import com.pelvaro.sdk.appcore.implementation.CallbackDispatcher;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.provider.SecureHubMamClient;
import com.pelvaro.sdk.appcore.unmanaged.UnmanagedMamClient;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * The MAM SDK's entry point. It picks the management client for the mode the device is in (the
 * management app when it is installed and serves this app's policies, the enrolment client when
 * the app is enrolled or given an enrolment server, otherwise unmanaged) and forwards to it.
 */
public class MamSdk
{
    private static final Logger logger = Logger.getLogger("MamSdk");

    private static Context appContext;
    private static MamSdk instance;

    private final IMamClient mamClient;
    private volatile String staTicket;
    private OidcConfig oidcConfig;

    /**
     * The OIDC settings the app hands on to the sign-in library (authmanagerlite).
     */
    @Builder
    @Getter
    public static class OidcConfig
    {
        private final String redirectURI;
    }

    private MamSdk(IMamClient mamClient)
    {
        this.mamClient = mamClient;
    }

    public static synchronized void initialize(@NonNull Context context)
    {
        if (appContext == null)
        {
            appContext = context instanceof Application ? context : context.getApplicationContext();
            CoreSdk.initialize(appContext);
        }
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    /**
     * The first call creates the SDK and its client; later calls return it and ignore the
     * arguments.
     *
     * @param args arguments for the enrolment client, or null to load them from the app's managed
     *             configuration
     */
    public static synchronized MamSdk getInstance(@NonNull Context context, @Nullable MamSdkArgs args)
    {
        if (instance == null)
        {
            initialize(context);
            instance = new MamSdk(createClient(appContext, args));
            MdxWorx.setMamSdk(instance);
            instance.watchManagementApp();
            logger.info("Management client: " + instance.getMamClientType());
        }
        return instance;
    }

    private static IMamClient createClient(Context context, @Nullable MamSdkArgs args)
    {
        IMamClient client = SecureHubMamClient.initializeInstance(context);
        MamState state = MamState.load(context);
        if (client == null)
        {
            MamSdkArgs cemArgs = args != null ? args : MamSdkArgs.load(context);
            boolean enrolled = state != null && state.mamClientType == MamState.MAMClientType.MAM_SERVICES;
            if (enrolled || !TextUtils.isEmpty(cemArgs.cemServerFQDN))
            {
                client = CemMamClient.getInstance(context, state, cemArgs);
            }
        }
        if (client == null)
        {
            return new UnmanagedMamClient(context);
        }
        if (state == null)
        {
            state = new MamState();
        }
        if (state.mamClientType != client.getClientType())
        {
            state.mamClientType = client.getClientType();
            if (args != null && args.cemServerFQDN != null)
            {
                state.cemServerFQDN = args.cemServerFQDN;
            }
            state.save(context);
        }
        return client;
    }

    /**
     * The management app announces changed policies by notifying its MDX provider's URIs; the
     * app's state is then read again and the new policies stored, which tells the policy
     * listeners what changed.
     */
    private void watchManagementApp()
    {
        if (getMamClientType() != MamState.MAMClientType.SECURE_HUB)
        {
            return;
        }
        Uri uri = new Uri.Builder().scheme("content").authority(AppUtils.getSHMDXProviderAuthority()).build();
        appContext.getContentResolver().registerContentObserver(uri, true, new ContentObserver(new Handler(Looper.getMainLooper()))
        {
            @Override
            public void onChange(boolean selfChange)
            {
                if (mamClient.syncState(appContext))
                {
                    ConfigAPI.getInstance().putPolicies(appContext, SecureHubMamClient.getPolicies());
                }
            }
        });
    }

    public MamState.MAMClientType getMamClientType()
    {
        return mamClient.getClientType();
    }

    public boolean isManaged()
    {
        return mamClient.isManaging();
    }

    public Map<String, String> getClientProperties()
    {
        return mamClient.getClientProperties();
    }

    public Policies getPolicies()
    {
        return ConfigAPI.getInstance().getPolicies(appContext);
    }

    public String getUserName(Context context)
    {
        return mamClient.getUserName(context);
    }

    public Bundle getTranslatedUrl(@NonNull Context context, @NonNull String url, boolean isForward, boolean waitForLogin)
    {
        return mamClient.getTranslatedUrl(context, url, isForward, waitForLogin);
    }

    public TunnelConfiguration getTunnelConfiguration(@NonNull Context context)
    {
        return mamClient.getTunnelConfiguration(context);
    }

    /**
     * @return the ticket of the last successful refreshSTATicket, or null
     */
    public String getSTATicket()
    {
        return staTicket;
    }

    public boolean startSTATicketActivityForResult(@NonNull Activity activity, int requestCode)
    {
        return mamClient.startSTATicketActivityForResult(activity, requestCode);
    }

    /**
     * @param handler the thread to deliver the result on, or null for the thread the client
     *                answers on
     */
    public void refreshSTATicket(@NonNull Context context, @Nullable Handler handler, @NonNull MamSdkCallback callback)
    {
        mamClient.refreshSTATicket(context, new MamSdkCallback()
        {
            @Override
            public void onSuccess(MamSdkResults results)
            {
                staTicket = results.staTicket;
                CallbackDispatcher.dispatchResult(handler, callback, results);
            }

            @Override
            public void onFailure(MamSdkResults results)
            {
                CallbackDispatcher.dispatchResult(handler, callback, failed(results));
            }
        });
    }

    /**
     * Policies that a refresh returns are stored, so readers and policy listeners see them.
     */
    public void refreshPolicies(@NonNull Context context, @Nullable Handler handler, @NonNull MamSdkCallback callback)
    {
        mamClient.refreshPolicies(context, new MamSdkCallback()
        {
            @Override
            public void onSuccess(MamSdkResults results)
            {
                if (results.policies != null)
                {
                    ConfigAPI.getInstance().putPolicies(appContext, results.policies);
                }
                CallbackDispatcher.dispatchResult(handler, callback, results);
            }

            @Override
            public void onFailure(MamSdkResults results)
            {
                CallbackDispatcher.dispatchResult(handler, callback, failed(results));
            }
        });
    }

    /**
     * Keeps the app's OIDC settings and starts the sign-in library with them. The library is
     * looked up by name, so the SDK runs without it.
     */
    public void setOidcConfiguration(@NonNull Context context, @NonNull OidcConfig config)
    {
        oidcConfig = config;
        try
        {
            Class<?> dependency = Class.forName("com.pelvaro.sdk.appcore.implementation.AmlClientDependency");
            Method start = dependency.getMethod("start", Context.class, OidcConfig.class);
            start.invoke(null, appContext != null ? appContext : context.getApplicationContext(), config);
        }
        catch (ClassNotFoundException e)
        {
            logger.warning("The sign-in library is not present; OIDC settings are kept only");
        }
        catch (Exception e)
        {
            logger.critical("Failed to start the sign-in library", e);
        }
    }

    public OidcConfig getOidcConfiguration()
    {
        return oidcConfig;
    }

    /**
     * A failure result always carries an exception, so CallbackDispatcher reports it as one.
     */
    private static MamSdkResults failed(MamSdkResults results)
    {
        if (results == null)
        {
            results = new MamSdkResults();
        }
        if (results.mamSdkException == null)
        {
            results.mamSdkException = new com.pelvaro.sdk.appcore.exception.MamSdkException("Request failed");
        }
        return results;
    }
}
