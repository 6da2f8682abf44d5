/*
 * Resets the SDK's static singletons between Robolectric tests and swaps the AppUtils instance
 * that decides whether a management app counts as installed. reset() sets named static fields to
 * null by reflection, drops the MdxWorx SDK reference and empties the CryptoAPI instance map.
 * Tests call it before building a new MamSdk so nothing from an earlier test is reused. A class or
 * field that cannot be found raises IllegalStateException, so the test fails at once instead of
 * running on stale state.
 */
package com.pelvaro.sdk;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.standin.mam.ManagementAppSettings;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The SDK keeps process-wide singletons; Robolectric keeps a class's statics from one test to the
 * next, so each test starts from a fresh process state through this.
 */
public final class SdkTestState
{
    private SdkTestState()
    {
    }

    /**
     * Classes are cleared one after another. If any lookup fails, the exception ends the reset and
     * the fields after it keep their values.
     */
    public static void reset()
    {
        clear("com.pelvaro.sdk.appcore.api.MamSdk", "instance", "appContext");
        clear("com.pelvaro.sdk.appcore.provider.SecureHubMamClient", "instance");
        clear("com.pelvaro.sdk.appcore.provider.SecureHubTunnelConfiguration", "current");
        clear("com.pelvaro.sdk.appcore.client.CemMamClient", "instance");
        clear("com.pelvaro.sdk.mamservices.api.MAMServices", "instance");
        clear("com.pelvaro.sdk.config.api.ConfigAPI", "instance");
        clear("com.pelvaro.sdk.securestorage.internal.BlobBackend", "instance");
        clear("com.pelvaro.sdk.securestorage.api.SecureStorageProvider", "resourceList");
        clear("com.pelvaro.sdk.apputils.api.AppUtils", "appContext", "keyMaterial");
        clear("com.pelvaro.mvpn.helper.TunnelConfigStore", "instance");
        MdxWorx.setMamSdk(null);
        try
        {
            // The crypto instances sit in a static map, which is emptied in place rather than set
            // to null.
            Field instances = Class.forName("com.pelvaro.sdk.crypto.api.CryptoAPI").getDeclaredField("instances");
            instances.setAccessible(true);
            ((Map<?, ?>) instances.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only static, non-primitive fields can be cleared this way. field.set(null, null) has no
     * instance to write to, so an instance field would throw NullPointerException, which is not
     * caught here.
     */
    private static void clear(String className, String... fields)
    {
        try
        {
            Class<?> type = Class.forName(className);
            for (String name : fields)
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stands in for a management app that the signature check trusts; the check itself is left in
     * force for every other package.
     */
    public static void trustManagementApp()
    {
        // Only _isSHInstalled is overridden to return true, so every other AppUtils method keeps
        // its default behaviour.
        AppUtils.setInstance(new AppUtils()
        {
            @Override
            public boolean _isSHInstalled(Context context)
            {
                return true;
            }
        });
    }

    public static void untrustManagementApp()
    {
        // A plain AppUtils brings back the default check. reset() does not replace the AppUtils
        // instance, so tests that trust the app call this afterwards.
        AppUtils.setInstance(new AppUtils());
    }

    public static void writeManagementSettings(Context context, String json) throws Exception
    {
        // The text must be valid JSON, otherwise the JSONObject constructor throws and the error
        // surfaces through the declared Exception.
        ManagementAppSettings.write(context, new JSONObject(json));
    }
}
