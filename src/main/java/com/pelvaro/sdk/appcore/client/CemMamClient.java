/*
 * Connects the app's MAM layer to a MAMServices backend through one shared client created by
 * getInstance. Each refresh, enroll or unenroll call first checks for a device id, then makes an
 * async service call whose callback pairs a request mapper with a result mapper. When the reply is
 * an auth challenge, a token is fetched from AuthSDK, the request mapper reissues the call with
 * that token and uses the returned response, and the result mapper turns it into MamSdkResults.
 * The fields authToken, gatewayAuthToken and aaacCookie carry tokens and cookies from one call to
 * the next. Gateway sign-in runs on a thread pool and takes an on-prem path when the LDAP SSO
 * client property is "ON".
 */
package com.pelvaro.sdk.appcore.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import citrix.java.net.URL;

import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.model.AuthResult2;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;
import com.pelvaro.sdk.appcore.provider.DictionaryPayload;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifyInfo;
import com.pelvaro.sdk.appcore.implementation.SecureStorageDictionary;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance per process. Its token fields are written by callbacks and pool threads and read by
 * later calls.
 */
public class CemMamClient implements IMamClient {
    private final MAMServices mamServices;
    private final Context context;
    private static final Logger logger = Logger.getLogger("CEMMamClient");
    private static CemMamClient instance = null;
    /**
     * Session cookie from the most recent gateway or on-prem sign-in, set from the returned
     * results.
     */
    private String aaacCookie;
    /**
     * Passed into each authenticateWithGateway call and replaced by the token that call returns,
     * so a later sign-in starts from the previous token.
     */
    private String gatewayAuthToken;
    private final MamSdkArgs args;
    /**
     * Set only from a non-empty MamSdkArgs.deviceToken and null otherwise. It is the default
     * device token for enroll.
     */
    private String deviceToken;
    /**
     * Overwritten by every request mapper with the token from the auth reply, and set to null when
     * that reply held none. Later first-attempt calls and the on-prem sign-in send whatever value
     * it holds.
     */
    private String authToken;

    /**
     * Runs gateway sign-in and not-enrolled failures, so their callbacks arrive on pool threads
     * and not on the caller's thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Backs both the stored user dictionary and getDictionaryAPIs.
     */
    private final SecureStorageDictionary dictionary = new SecureStorageDictionary();

    /**
     * Explicit MamSdkArgs take priority over values loaded from the context, and a non-empty
     * server name in them overrides the one in MamState.
     */
    private CemMamClient(@NonNull Context context, @Nullable MamState args, @Nullable MamSdkArgs mamSdkArgs) throws MamSdkException {
        this.args = mamSdkArgs == null ? MamSdkArgs.load(context) : mamSdkArgs;

        // An Application is kept as is; any other context is replaced by its application context.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = citrix.android.content.Context.getApplicationContext(context);
        }

        // Use provided values for setup if available
        String server = args == null || args.cemServerFQDN == null ? "" : args.cemServerFQDN;
        // Precedence example: MamState names server A and args name server B, so B is used. If
        // neither names one, the empty string is passed.
        if (this.args != null) {
            // An empty token is treated like a missing one and leaves the field null.
            if (this.args.deviceToken != null && this.args.deviceToken.length() > 0) {
                this.deviceToken = this.args.deviceToken;
            }
            if (this.args.cemServerFQDN != null && this.args.cemServerFQDN.length() > 0) {
                server = this.args.cemServerFQDN;
            }
        }
        this.mamServices = MAMServices.getInstance(context, server);
        // Pushes the device token into the enrollment config, which can set it to null.
        mamServices.getEnrollmentConfig().setDeviceToken(deviceToken);

        MamServicesHolder.setMamServices(mamServices);

        //configure Analytics
        AnalyticsHelper.setInstance(context, AnalyticsProvider.FIREBASE);
        // Must run after mamServices is set, because reading client properties goes through its
        // enrollment config.
        getUserDictionary(context);
    }

    /**
     * The arguments of the first successful call fix the instance, and later arguments are
     * ignored. If the constructor throws, instance stays null and the next call tries again.
     */
    public static synchronized IMamClient getInstance(@NonNull Context context, @Nullable MamState args, @Nullable MamSdkArgs mamArgs)
    {
        logger.enter("getInstance");
        if (instance == null) {
            instance = new CemMamClient(context, args, mamArgs);
        }
        return instance;
    }

    /**
     * Refreshes the policies and reports the outcome back to the auth activity.
     */
    public static void startAuthSdkAuth(@NonNull MamClientAuthActivity activity) throws MamSdkException {
        logger.enter("startAuthSdkAuth");
        // When no MamSdk is returned, the activity gets no result at all.
        MamSdk mamSdk = MamSdk.getInstance(activity, null);
        if (mamSdk != null) {
            // The Handler is built on the calling thread's Looper, so this thread must have one.
            mamSdk.refreshPolicies(activity, new Handler(Looper.myLooper()), new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults mamSdkResults) {
                    logger.warning("startAuthSdkAuth: failure");
                    // Both outcomes use the same request code. Only the result code tells the
                    // activity which one happened.
                    activity.handleResult(49425, 1, null);
                }

                @Override
                public void onSuccess(MamSdkResults mamSdkResults) {
                    logger.debug3("startAuthSdkAuth: success");
                    activity.handleResult(49425, -1, null);
                }
            });
        }
    }

    /**
     * Returns the response itself if it already carries an exception, else a response with an auth failure.
     */
    private MAMServicesResponse ensureException(@NonNull MAMServicesResponse response) {
        // Used when an auth reply held no token. An exception already present is kept so the
        // caller sees the first cause.
        if (response.getMamServicesException() == null) {
            response = new MAMServicesResponse(new MAMServicesException(new AuthenticationException("Failed AuthChallenge")));
        }
        return response;
    }

    /**
     * Uses the auth token from the response to request the enrollment.
     */
    @VisibleForTesting
    public MAMServicesResponse requestEnrollment(@NonNull MAMServicesResponse response) {
        // Uses the device token held in the field. enroll captures its own token and calls the
        // two-argument form.
        return requestEnrollment(response, deviceToken);
    }

    /**
     * Request mapper for the auth-challenge retry. The response comes from onAuthResult, so its
     * data object holds the token string, or null after a failed sign-in.
     */
    private MAMServicesResponse requestEnrollment(@NonNull MAMServicesResponse response, String enrollDeviceToken) {
        logger.enter("onGetEnrollment");

        MAMServicesResponse enrollmentResponse;
        // The data object must be a String or null, or the cast throws ClassCastException.
        authToken = (String) response.getDataObject();
        if (authToken != null) {
            // A null callback makes this a direct call. The returned response is then handed to
            // the result mapper.
            enrollmentResponse = mamServices.enroll(context, authToken, enrollDeviceToken, null);
        } else {
            logger.warning("Failed auth attempt");
            enrollmentResponse = ensureException(response);
        }
        return enrollmentResponse;
    }

    private MamSdkResults toEnrollmentResults(@NonNull MAMServicesResponse response) {
        logger.enter("onEnrollmentSuccess");
        MamSdkResults result = new MamSdkResults();
        // When the reply has no config, the result has a null enrollmentConfig but is still
        // reported as a success.
        if (response.getEnrollmentConfig() != null) {
            result.enrollmentConfig = response.getEnrollmentConfig();
            // The client name is written into the returned config, so the caller can tell which
            // client produced it.
            result.enrollmentConfig.setMamClientName(MamState.MAMClientType.MAM_SERVICES.name());
        }
        return result;
    }

    @VisibleForTesting
    public MAMServicesResponse requestDeviceCheck(@NonNull MAMServicesResponse response) {
        logger.enter("onGetDeviceCheck");

        MAMServicesResponse deviceCheckResponse;
        authToken = (String) response.getDataObject();
        if (authToken != null) {
            deviceCheckResponse = mamServices.getDeviceCheck(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            deviceCheckResponse = ensureException(response);
        }
        return deviceCheckResponse;
    }

    @VisibleForTesting
    public MamSdkResults toDeviceCheckResults(@NonNull MAMServicesResponse response) {
        logger.enter("onDeviceCheckSuccess");
        return new MamSdkResults();
    }

    private MAMServicesResponse requestPolicies(@NonNull MAMServicesResponse response) {
        logger.enter("onGetPolicies");

        MAMServicesResponse policies;
        authToken = (String) response.getDataObject();
        // A null token skips the request, and the failure response is passed on as the result.
        if (authToken != null) {
            policies = mamServices.getPoliciesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            policies = ensureException(response);
        }
        return policies;
    }

    private MamSdkResults toPoliciesResults(@NonNull MAMServicesResponse response) {
        logger.enter("onPoliciesSuccess");
        MamSdkResults result = new MamSdkResults();
        // Stored policies are written through ConfigAPI before the result returns. Null policies
        // skip storage and still produce a success result.
        result.policies = response.getPoliciesDoc();
        if (result.policies != null) {
            ConfigAPI.getInstance().putPolicies(context,result.policies);
        }
        return result;
    }

    private MAMServicesResponse requestResources(@NonNull MAMServicesResponse response) {
        logger.enter("onGetResources");

        MAMServicesResponse resources;
        authToken = (String) response.getDataObject();
        if (authToken != null) {
            resources = mamServices.getResourcesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null);
        } else {
            logger.warning("Failed auth attempt");
            resources = ensureException(response);
        }
        return resources;
    }

    /**
     * The response must carry a resources doc, since it is used without a null check. Policies
     * come from the resource whose id matches this app's resource id, and stay unset when no
     * resource matches.
     */
    private MamSdkResults toResourcesResults(@NonNull MAMServicesResponse response) {
        logger.enter("onResourcesSuccess");
        MamSdkResults result = new MamSdkResults();
        result.resources = response.getResourcesDoc();
        AppState state = mamServices.getAppState();
        Resource appResource = result.resources.getResourceById(state.getAppResourceId());
        if (appResource != null) {
            result.policies = appResource.getPolicies();
        }
        return result;
    }

    @VisibleForTesting
    protected MAMServicesResponse requestAccounts(@NonNull MAMServicesResponse response) {
        logger.enter("onGetAccounts");
        MAMServicesResponse accounts;
        authToken = (String) response.getDataObject();
        if (authToken != null) {
            accounts = mamServices.getAccountsDoc(authToken, null);
        } else {
            logger.warning("Failed auth attempt");
            accounts = ensureException(response);
        }
        return accounts;
    }

    @VisibleForTesting
    protected MamSdkResults toAccountsResults(@NonNull MAMServicesResponse response) {
        logger.enter("onAccountsSuccess");
        MamSdkResults result = new MamSdkResults();
        AccountsDoc accountsDoc =  response.getAccountsDoc();
        if (accountsDoc != null)
        {
            accountsDoc.copyClientProperties(mamServices.getEnrollmentConfig().getClientProperties());
            result.properties = new HashMap<>(mamServices.getEnrollmentConfig().getClientProperties());
        }
        return result;
    }

    @VisibleForTesting
    public MAMServicesResponse requestUnenroll(@NonNull MAMServicesResponse response) {
        logger.enter("onGetUnenroll");
        MAMServicesResponse unenroll;
        authToken = (String) response.getDataObject();
        if (authToken != null) {
            unenroll = mamServices.unenroll(context, authToken, mamServices.getEnrollmentConfig().getDeviceId(), null);
        } else {
            logger.warning("Failed auth attempt");
            unenroll = ensureException(response);
        }
        return unenroll;
    }

    /**
     * Calls onUnenroll on the config whatever the reply holds, then returns that same cleared
     * config object.
     */
    private MamSdkResults toUnenrollResults(@NonNull MAMServicesResponse response) {
        MamSdkResults result = new MamSdkResults();
        mamServices.getEnrollmentConfig().onUnenroll();
        result.enrollmentConfig = mamServices.getEnrollmentConfig();
        result.enrollmentConfig.setMamClientName(MamState.MAMClientType.MAM_SERVICES.name());
        return result;
    }

    @VisibleForTesting
    public MAMServicesResponse requestSTATicket(@NonNull MAMServicesResponse response) {
        logger.enter("onGetSTATicket");
        MAMServicesResponse staTicket;
        authToken = (String) response.getDataObject();
        if (authToken != null) {
            staTicket = mamServices.getSTATicket(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            staTicket = ensureException(response);
        }
        return staTicket;
    }

    @VisibleForTesting
    public MamSdkResults toSTATicketResults(@NonNull MAMServicesResponse response) {
        logger.enter("onSTATicketSuccess");
        MamSdkResults result = new MamSdkResults();
        if (response.getSTATicketDoc() != null) {
            result.staTicket = response.getSTATicketDoc().staTicket;
        } else {
            logger.warning("onSTATicketSuccess: but got null ticket");
        }
        return result;
    }

    /**
     * Called on an executor thread to do a blocking call to authenticate with netscaler
     * for on prem gateway.
     */
    private void authenticateOnPrem(String url, MamSdkCallback callback) {
        // The outcome is kept local to this task, so concurrent tasks do not share it.
        MamSdkResults results = authenticateOnPremNetscaler(url);
        // Success is decided only by whether an exception is present.
        if (results.mamSdkException == null) {
            logger.exit("authenticateToGateway: Successfully authenticated and updated vpn configuration.");
            callback.onSuccess(results);
        } else {
            logger.critical("Failed to authenticate/update vpn configuration.", results.mamSdkException);
            callback.onFailure(results);
        }
    }

    /**
     * Called on an executor thread to do a blocking call to authenticate
     * with the gateway.
     */
    private void authenticateWithGateway(String athenaDefaultGateway, String athenaAuthDomain, java.net.URL storeURL, MamSdkCallback callback) {
        // Blocking call on a pool thread. The previous gateway token is passed in so it can be
        // reused.
        MamSdkResults results = GatewayAuthenticator.authenticateToGateway(athenaDefaultGateway, athenaAuthDomain, URL.toString(storeURL), gatewayAuthToken);
        // Both fields are replaced even on failure, possibly with null, before the callback runs.
        gatewayAuthToken = results.gatewayAuthToken;
        aaacCookie =results.aaacCookie;
        logger.exit("authenticateToGateway");
        if (results.mamSdkException == null) {
            callback.onSuccess(results);
        }
        else {
            callback.onFailure(results);
        }
    }

    private Object readUserDictionary(Context context) {
        // Fixed key shared by getUserDictionary and getUserName.
        return dictionary.readDictionary(context, "MDXUserDictionary");
    }

    @VisibleForTesting
    public Object getUserDictionary(Context context) {
        Object dictionary = readUserDictionary(context);
        if (dictionary == null) {
            //Check for LDAP Attributes
            String ldapAttributes = getClientProperties().get("SEND_LDAP_ATTRIBUTES");
            if (ldapAttributes != null) {
                logger.info("Creating new MDXUserDictionary from LDAP Attributes = " + ldapAttributes);
                // The new payload joins the LDAP attribute string with the feature-flag identity
                // bundle.
                DictionaryPayload payload = DictionaryPayload.createUserDictionary(ldapAttributes, getFeatureFlagsIdentityBundle(context));
                if (!this.dictionary.saveDictionary(context, payload.toMdxDictionary()))
                {
                    logger.critical("Failed to save new MDXUserDictionary");
                }
            }
        }
        return dictionary;
    }

    /**
     * Methods to create the callbacks that we pass in to mamServices.  The mamServices objects use these for
     * raising events to us from whatever thread they use.
     */
    private static MAMServicesCallback authChallengeCallback(@NonNull final ResponseMapper<MAMServicesResponse> p1, @NonNull final ResponseMapper<MamSdkResults> p2, @NonNull final MamSdkCallback callback) {
        logger.enter("getAuthChallengeMAMServicesCallback");

        // After AuthSDK answers, p1 reissues the request with the token and p2 maps its reply.
        return response -> completeAuthChallenge(p1, p2, callback, response);
    }

    /**
     * p1 runs only after an auth challenge. p2 maps every successful reply.
     */
    private static MAMServicesCallback mamServicesCallback(@NonNull final String tag, @NonNull final ResponseMapper<MAMServicesResponse> p1, @NonNull final ResponseMapper<MamSdkResults> p2, @NonNull final MamSdkCallback callback) {
        logger.enter("getMAMServicesCallback");

        // The mappers are passed in swapped order: handleServicesResponse takes the result mapper
        // first and the request mapper last.
        return response -> handleServicesResponse(tag, p2, callback, p1, response);
    }

    /**
     * Three outcomes. With no exception, the reply is mapped at once. A challenge header starts
     * one token fetch and retry. Any other exception becomes a failure result.
     */
    private static void handleServicesResponse(String tag, ResponseMapper<MamSdkResults> first, MamSdkCallback callback, ResponseMapper<MAMServicesResponse> second, MAMServicesResponse response) {
        if (response.getMamServicesException() == null) {
            logger.info(tag + ": Success!");
            callback.onSuccess(first.map(response));

        } else if (response.getMamServicesException().getAuthChallengeHeaderString() != null) {
            logger.warning(tag + ": auth challenge");
            // Chain for a challenge: handleAuthChallenge, then AuthSDK, then onAuthResult, then
            // completeAuthChallenge, which runs the request mapper and then the result mapper.
            MAMServicesCallback cbWithAuthChallenge = authChallengeCallback(second, first, callback);
            handleAuthChallenge(response.getMamServicesException(), cbWithAuthChallenge);
        } else {
            logger.error(tag + ": Unexpected Exception", response.getMamServicesException());
            MamSdkResults mamSdkResults = new MamSdkResults();
            mamSdkResults.mamSdkException = new MamSdkException(response.getMamServicesException());
            callback.onFailure(mamSdkResults);
        }
    }

    /**
     * Turns an AuthResult into a response the request mapper can read. Example: a token gives no
     * exception and the token string as data. A result without a token passes on its own
     * exception. A null result gets a new AuthenticationException.
     */
    private static void onAuthResult(MAMServicesCallback servicesCallback, AuthResult result) {
        String authToken = null;
        if (result != null) {
            if (result.getToken() != null) {
                logger.debug1("Auth success!");
                authToken = result.getToken().toString();
            } else {
                logger.warning("Failed to get result from auth attempt");
            }
        } else {
            logger.warning("Failed to get response from auth attempt");

        }

        MAMServicesResponse servicesResponse;
        if (authToken != null) {
            // No exception and a string data object are what let the request mapper send the call.
            servicesResponse = new MAMServicesResponse(null);
            servicesResponse.setDataObject(authToken);
        } else if (result != null) {
            servicesResponse = new MAMServicesResponse(result.getException());
        } else {
            servicesResponse = new MAMServicesResponse(new AuthenticationException("Failed to obtain auth token"));
        }

        servicesCallback.onComplete(servicesResponse);
    }
    private static void handleAuthChallenge(@NonNull final MAMServicesException exception, @NonNull MAMServicesCallback servicesCallback) {
        logger.enter("handleAuthChallenge");

        // GET request built from the challenge header, store URL and service URL of the failed
        // call, with an empty user id.
        AuthRequest authRequest = AuthRequest.builder()
                .authChallengeHeaderString(exception.getAuthChallengeHeaderString())
                .storeURLString(URL.toString(exception.getStoreUrl()))
                .endpointURL(exception.getServiceUrl())
                .requestType(AuthRequest.RequestType.GET)
                .userID("")
                .build();
        try {
            AuthSDK.getTokenAsync(authRequest, result -> onAuthResult(servicesCallback, result));
        } catch (AuthenticationException authException) {
            logger.warning("AuthException thrown", authException);
            servicesCallback.onComplete(new MAMServicesResponse(authException));
        }
    }

    /**
     * The raw mapper types force the casts here. p1 must return a MAMServicesResponse and p2 a
     * MamSdkResults.
     */
    private static void completeAuthChallenge(ResponseMapper p1, ResponseMapper p2, MamSdkCallback callback, MAMServicesResponse response) {
        MAMServicesResponse response1 = ((MAMServicesResponse) p1.map(response));
        // A second challenge in the retried reply counts as a failure. There is no further retry.
        if (response1.getMamServicesException() == null) {
            logger.debug3("AuthChallengeMAMServicesCallback: Success");
            callback.onSuccess((MamSdkResults) p2.map(response1));
        } else {
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException(response1.getMamServicesException());
            logger.warning("AuthChallengeMAMServicesCallback: Failed!", results.mamSdkException);
            callback.onFailure(results);
        }
    }

    @VisibleForTesting
    public boolean checkEnrolled(String str, MamSdkCallback callback) {
        logger.enter(str);
        if (mamServices.getEnrollmentConfig().getDeviceId() == null) {
            executor.execute(() -> failNotEnrolled(str, callback));
            return true;
        }
        return false;
    }

    /**
     * The message is prefixed with the operation name, for example "refreshPolicies: Not MAM
     * enrolled".
     */
    private static void failNotEnrolled(String str, MamSdkCallback callback) {
        MamSdkResults results = new MamSdkResults();
        results.mamSdkException = new MamSdkException(new IllegalStateException(str + ": Not MAM enrolled"));
        logger.exit(str + ": not enrolled");
        callback.onFailure(results);
    }

    /* Interface implementation */
    @Override
    public String authEventFilter(String filter) {
        // Filters starting with "AppLoggedOut" are reduced to plain "AppLoggedOut" only when they
        // end with the current store URL string. Otherwise they become null, and that includes the
        // case with no store URL. All other filters, and null, are returned unchanged.
        if (filter != null && filter.startsWith("AppLoggedOut")) {
            java.net.URL url = mamServices.getEnrollmentConfig().getCitrixStoreURL();
            if (url != null && filter.endsWith(URL.toString(url))) {
                filter = "AppLoggedOut";
            }
            else {
                filter = null;
            }
        }
        return filter;
    }

    @Override
    public synchronized MamSdkResults authenticateToGateway(@NonNull Context arg1, @Nullable MamSdkCallback callback) {
        logger.enter("authenticateToGateway");
        if (callback == null) {
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException("Only async version of authenticateToGateway is supported");
            return results;
        }

        String athenaDefaultGateway;
        // A non-empty gateway URL from MamSdkArgs wins. Otherwise the enrollment config's URL is
        // used.
        if (args != null && args.gatewayConfiguration != null && args.gatewayConfiguration.getGatewayUrl() != null
                && !args.gatewayConfiguration.getGatewayUrl().isEmpty()) {
            athenaDefaultGateway = args.gatewayConfiguration.getGatewayUrl();
        } else {
            athenaDefaultGateway = mamServices.getEnrollmentConfig().getAppcUrlString();
        }

        // Read on the caller's thread, so the task uses the values current at submission.
        String authDomain = mamServices.getEnrollmentConfig().getAthenaAuthDomain();
        java.net.URL storeURL = mamServices.getEnrollmentConfig().getCitrixStoreURL();
        if (isLdapSso()) {
            executor.submit(() -> authenticateOnPrem(athenaDefaultGateway, callback));
        } else {
            executor.submit(() -> authenticateWithGateway(athenaDefaultGateway, authDomain, storeURL, callback));
        }

        logger.exit("authenticateToGateway");
        return null;
    }

    public boolean isLdapSso() {
        // Case-insensitive match on "ON". A missing property gives null, which equalsIgnoreCase
        // treats as false.
        return "ON".equalsIgnoreCase(getClientProperties().getOrDefault("MWE.OnPrem.Gateway.LDAP.SSO", null));
    }

    // Flow to onprem netscaler
    @VisibleForTesting
    MamSdkResults authenticateOnPremNetscaler(String athenaDefaultGateway) {
        logger.enter("authenticateToOnPremNetscaler");
        MAMServicesResponse response;
        try {
            response = mamServices.authenticateToOnPremNetscaler(authToken, athenaDefaultGateway, null);
        } catch (MAMServicesException e) {
            logger.exit("authenticateToOnPremNetscaler");
            return authenticateOnPremFailure(athenaDefaultGateway, e);
        }
        return authenticateOnPremSuccess(athenaDefaultGateway, response.getAAACCookieDoc());
    }

    @VisibleForTesting
    MamSdkResults authenticateOnPremSuccess(String athenaDefaultGateway, MAMServicesResponse.AAACCookieDoc aaacCookieDoc) {
        MamSdkResults results = new MamSdkResults();
        if (aaacCookieDoc != null && aaacCookieDoc.aaacCookie != null && !aaacCookieDoc.aaacCookie.isEmpty()) {
            // Update VPN config with the session cookie
            logger.enter("onSuccessAuthenticationToOnPremNetscaler: Update VPN config");
            results = GatewayAuthenticator.updateVpnConfiguration(athenaDefaultGateway, aaacCookieDoc.aaacCookie);
            aaacCookie = results.aaacCookie;
            logger.exit("onSuccessAuthenticationToOnPremNetscaler");
        } else {
            logger.error("onSuccessAuthenticationToOnPremNetscaler: Failed to get authentication cookie.");
            results.mamSdkException = new MamSdkException(AuthResult2.ERROR_RESPONSE_MISSING_SESSION_COOKIE.toString());
        }

        return results;
    }

    @VisibleForTesting
    MamSdkResults authenticateOnPremFailure(String athenaDefaultGateway, MAMServicesException mamSdkException) {
        MamSdkResults results = new MamSdkResults();

        if (mamSdkException.getAuthChallengeHeaderString() != null) {
            logger.warning("authenticateToOnPremNetscalerOnFailure: auth challenge");

            String authToken = GatewayAuthenticator.getAuthToken(
                    mamSdkException.getServiceUrl(),
                    URL.toString(mamSdkException.getStoreUrl()),
                    mamSdkException.getAuthChallengeHeaderString());

            // No token means no retry. The result reports that authorization is required.
            if (authToken != null) {
                try {
                    MAMServicesResponse response = mamServices.authenticateToOnPremNetscaler(authToken, athenaDefaultGateway, null);
                    return authenticateOnPremSuccess(athenaDefaultGateway, response.getAAACCookieDoc());
                }
                catch (MAMServicesException ex) {
                    if (ex.getAuthChallengeHeaderString() != null && ex.getAuthChallengeHeaderString().contains("badpassword")) {
                        logger.warning("authenticateToOnPremNetscalerOnFailure: Failed for bad password. Retry authentication.");
                        return authenticateOnPremFailure(athenaDefaultGateway, ex);

                    } else {
                        logger.error("authenticateToOnPremNetscalerOnFailure: Failed with exception", ex);
                        results.mamSdkException = new MamSdkException(ex);
                    }
                }
            } else {
                logger.error("authenticateToOnPremNetscalerOnFailure: Failed to get auth token.");
                results.mamSdkException = new MamSdkException(AuthResult2.ERROR_AUTHORIZATION_REQUIRED.toString());
            }
        } else {
            logger.error("authenticateToOnPremNetscalerOnFailure: Unexpected Exception", mamSdkException);
            results.mamSdkException = new MamSdkException(mamSdkException);
        }
        return results;
    }

    @Override
    public void enroll(@NonNull Context arg1, @Nullable Handler arg2, @Nullable String arg3, @NonNull MamSdkCallback callback) throws MamSdkException {
        logger.enter("Enrollment");

        final String enrollDeviceToken = arg3 == null ? deviceToken : arg3;
        MAMServicesCallback servicesCallback = mamServicesCallback("Enrollment", r -> requestEnrollment(r, enrollDeviceToken), this::toEnrollmentResults, callback);
        mamServices.enroll(arg1, authToken, enrollDeviceToken, servicesCallback);
    }

    @Override
    public List<String> getAGFQDNList(@NonNull Context arg1) {
        logger.warning("getAGFQDNList not implemented!");
        return new ArrayList<>();
    }

    @Override
    public Bundle getCert(@NonNull Context arg1, boolean arg2) {
        logger.warning("getCert not implemented!");
        return new Bundle();
    }

    @Override
    public Map<String, String> getClientProperties() {
        // Returns the enrollment config's live map. toAccountsResults merges new properties into
        // it.
        return mamServices.getEnrollmentConfig().getClientProperties();
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.MAM_SERVICES;
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionary;
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(@NonNull Context arg1) {
        Bundle bundle = DeviceIdentifyInfo.buildIdentityBundle(arg1);
        if (args != null) {
            bundle.putString("deviceId", args.ldUserKey);
            bundle.putString("userId", args.userName);
            bundle.putString("customerId", args.ldStoreId);
        }
        return bundle;
    }

    @Override
    public String getUserName(Context arg1) {
        Object dictionary = readUserDictionary(arg1);
        if (dictionary != null) {
            DictionaryPayload payload = DictionaryPayload.fromMdxObject(dictionary);
            if (payload != null && payload.getBundle() != null) {
                return payload.getBundle().getString("samaccountname");
            }
        }
        return null;
    }

    @Override
    public Bundle getTranslatedUrl(@NonNull Context arg1, @NonNull String arg2, boolean arg3, boolean arg4) {
        logger.warning("getTranslatedUrl not implemented!");
        return new Bundle();
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(@NonNull Context arg1) throws MamSdkException {
        return CemTunnelConfiguration.load(arg1);
    }

    @Override
    public boolean isManaging() {
        logger.enter("isPublishedApp");
        AppState appState = mamServices.getAppState();
        // True only for a non-null, non-empty app resource id.
        boolean isPublished = appState.getAppResourceId() != null && appState.getAppResourceId().length() > 0;
        logger.exit("isPublishedApp", isPublished);
        return isPublished;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(@NonNull Context context) {
        logger.enter("loadTunnelConfiguration");

        return SecureStorageAPI.getInstance().getJsonObject(context, CemTunnelConfiguration.JSON_TYPE, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, 0);
    }

    @Override
    public void login(@NonNull Context context, @NonNull Messenger handler) throws MamSdkException {
        logger.enter("login");
        if (AppUtils.isAppInForeground()) {
            MamClientAuthActivity.startActivityForAuthSdk(context, handler);
        }
    }

    @Override
    public void refreshClientProperties(@NonNull Context arg1, @NonNull MamSdkCallback callback) throws MamSdkException {
        if (checkEnrolled("refreshClientProperties", callback)) {
            return;
        }
        MAMServicesCallback servicesCallback = mamServicesCallback("refreshClientProperties",
                this::requestAccounts, this::toAccountsResults, callback);
        mamServices.getAccountsDoc(authToken, servicesCallback);
    }

    @Override
    public void refreshDeviceState(@NonNull Context arg1, @NonNull MamSdkCallback callback) {
        if (checkEnrolled("refreshDeviceState", callback)) {
            return;
        }

        MAMServicesCallback servicesCallback = mamServicesCallback("refreshDeviceState", this::requestDeviceCheck, this::toDeviceCheckResults, callback);
        mamServices.getDeviceCheck(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, servicesCallback);
    }

    @Override
    public void refreshPolicies(@NonNull Context arg1, @NonNull MamSdkCallback callback) throws MamSdkException {
        if (checkEnrolled("refreshPolicies", callback)) {
            return;
        }
        MAMServicesCallback servicesCallback = mamServicesCallback("refreshPolicies", this::requestPolicies, this::toPoliciesResults, callback);
        mamServices.getPoliciesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), null, servicesCallback);
    }

    @Override
    public void refreshResources(@NonNull Context arg1, @NonNull MamSdkCallback callback) throws MamSdkException {
        if (checkEnrolled("refreshResources", callback)) {
            return;
        }
        MAMServicesCallback servicesCallback = mamServicesCallback("refreshResources", this::requestResources, this::toResourcesResults, callback);
        mamServices.getResourcesDoc(authToken, mamServices.getEnrollmentConfig().getDeviceId(), servicesCallback);
    }

    @Override
    public void refreshSTATicket(@NonNull Context arg1, @NonNull MamSdkCallback callback) {
        if (checkEnrolled("refreshSTATicket", callback)) {
            return;
        }
        MAMServicesCallback servicesCallback = mamServicesCallback("refreshSTATicket", this::requestSTATicket, this::toSTATicketResults, callback);
        mamServices.getSTATicket(null, mamServices.getEnrollmentConfig().getDeviceId(), null, servicesCallback);
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(@NonNull Context arg1) throws MamSdkException {
        logger.enter("refreshTunnelConfiguration");
        return CemTunnelConfiguration.load(arg1).refreshTunnelConfiguration(arg1);
    }

    @Override
    public Bundle revokeCert(@NonNull Context arg1, boolean arg2, String arg3) {
        logger.warning("revokeCert not implemented!");
        return new Bundle();
    }

    @Override
    public void saveTunnelConfiguration(@NonNull Context context, @NonNull TunnelConfiguration tunnelConfiguration) {
        logger.enter("saveTunnelConfiguration");
        SecureStorageAPI.getInstance().putJsonObject(context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, tunnelConfiguration, 0);
    }

    @Override
    public boolean startSTATicketActivityForResult(@NonNull Activity activity, int i) {
        logger.enter("startSTATicketActivityForResult");
        boolean launching = false;
        if (AppUtils.isAppInForeground()) {
            refreshSTATicket(activity, new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults mamSdkResults) {
                    MamClientAuthActivity.startActivityForCemStaTicket(activity, i, "");
                }

                @Override
                public void onSuccess(MamSdkResults mamSdkResults) {
                    MamClientAuthActivity.startActivityForCemStaTicket(activity, i, mamSdkResults.staTicket);
                }
            });
            launching = true;
        }
        logger.exit("startSTATicketActivityForResult", launching);
        return launching;
    }

    @Override
    public boolean syncState(@NonNull Context context) {
        logger.enter("syncState");
        return mamServices.syncState(context);
    }

    @Override
    public void unenroll(@NonNull Context arg1, @Nullable Handler arg2, @NonNull MamSdkCallback callback) {
        if (checkEnrolled("Unenroll", callback)) {
            return;
        }

        MAMServicesCallback servicesCallback = mamServicesCallback("Unenroll", this::requestUnenroll, this::toUnenrollResults, callback);
        mamServices.unenroll(arg1, authToken, mamServices.getEnrollmentConfig().getDeviceId(), servicesCallback);
    }

    /**
     * Interface to define a mapping of response types.
     */
    public interface ResponseMapper<V> {
        V map(MAMServicesResponse response);
    }
}
