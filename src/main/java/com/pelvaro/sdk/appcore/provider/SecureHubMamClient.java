/*
 * Connects the app to the management hub app: it reads that hub's AppInfo bundle, keeps the parsed
 * policies, client properties, server type and app state, and forwards queries, certificate, URL
 * and tunnel calls to SecureHubProvider. The singleton is built by initializeInstance or
 * getOrCreateInstance. Both call applyAppInfo, which runs updateFromBundle and then may start
 * analytics and passes the policies to ConfigAPI. Most state is static and is guarded by the class
 * monitor, which the synchronized static getters share with updateFromBundle. Authentication-style
 * calls start MamClientAuthActivity with a Messenger whose AuthResultHandler reports to the
 * caller's MamSdkCallback, and a failed start becomes an immediate onFailure.
 */
package com.pelvaro.sdk.appcore.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifyInfo;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.implementation.CallbackDispatcher;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.googleanalytics.api.GoogleAnalyticsAPI;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implementation of MAM Client Functionality and authentication to interact with the Secure Hub
 * Android client
 */

public class SecureHubMamClient implements IMamClient {
	private static final Logger logger = Logger.getLogger("SecureHubMamClient");

	/**
	 * Set from the bundle's analyticsClientId key; updateFromBundle keeps the previous value when
	 * a bundle lacks that key.
	 */
	private static String analyticsClientId;
	/**
	 * Replaced as a whole map by parseClientProperties and never edited in place, so a reference
	 * obtained earlier keeps the old contents after a refresh.
	 */
	private static Map<String, String> clientProperties = new HashMap<>();
	/**
	 * One worker thread, so queued refreshClientProperties tasks run one at a time in the order
	 * they were submitted.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Stays null until initializeInstance succeeds or getOrCreateInstance runs; getInstance only
	 * reads it.
	 */
	private static SecureHubMamClient instance;

	//Security group taken from the SecurityGroup policy, used for dictionary access.
	private static String securityGroup = "";
	/**
	 * Keeps this default until a bundle carries a ServerType entry.
	 */
	private static String serverType = "INVALID"; //NON-NLS

	/**
	 * Swapped for a freshly parsed object only when a bundle holds a non-empty Policies string;
	 * otherwise the previous policies stay in force.
	 */
	private static Policies policies = new Policies();

	/**
	 * Per instance, unlike the static fields; syncState and isManaging read the resource id stored
	 * here.
	 */
	private AppState appState = new AppState();

	static Object sharedState = null;
	static Object lock = null;

	/**
	 * Code outside tests obtains the object through the synchronized factory methods so there is a
	 * single shared instance.
	 */
	@VisibleForTesting
	protected SecureHubMamClient() {
	}

	public static Cursor queryCursor(Context context, String str) {
		return SecureHubProvider.queryDataSamlToken(context, str);
	}

	public static void startAuthActivity(Activity activity, Intent intent) {
		SecureHubProvider.startLogon(activity, intent);
	}

	/**
	 * Runs on the executor thread, so the callback is invoked there. Success requires both a
	 * non-null AppInfo bundle and a ClientProperties sub-bundle; the result object carries no data
	 * because the properties go into the static map.
	 */
	private static void loadClientProperties(Context context, MamSdkCallback callBackFunction) {
		MamSdkResults result = new MamSdkResults();
		Bundle appInfo = getAppInfoBundle(context);
		boolean success = appInfo != null && parseClientProperties(appInfo);
		if (success) {
			callBackFunction.onSuccess(result);
		} else {
			result.mamSdkException = new MamSdkException("Failed to obtain client properties from AppInfo Bundle");
			callBackFunction.onFailure(result);
		}
	}

	/**
	 * Used when MamClientAuthActivity.startAuth returns false; the callback is told synchronously
	 * on the calling thread.
	 */
	private static void notifyAuthStartFailure(@NonNull MamSdkCallback result) {
		MamSdkResults authResult = new MamSdkResults();
		authResult.mamSdkException = new MamSdkException("Failed to start auth Activity, app is in background");
		result.onFailure(authResult);
	}

	/**
	 * Builds an explicit intent for the hub's auth activity with the GetShareFileConnector extra;
	 * the answer reaches the activity's onActivityResult under requestCode.
	 */
	public static boolean startShareFileConnector(Activity activity, int requestCode) {
		boolean success = true;

		// Set up the request
		Intent intent = citrix.android.content.Intent.createObject();
		citrix.android.content.Intent.setClassName(intent, AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName());
		citrix.android.content.Intent.putExtra(intent, "GetShareFileConnector", true);

		// Pass request and requestCode to the activity
		if (activity != null) {
			citrix.android.app.Activity.startActivityForResult(activity, intent, requestCode);
		}

		return success;
	}

	public static boolean isAvailable(Context context) {
		return true;
	}

	public static boolean isAllowed(Context context, boolean isMdxApplication) {
		return true;
	}

	public static boolean isRestricted(Context context, boolean restrictApplication, boolean restrictLicense) {
		return false;
	}

	/**
	 * Provider queries name an operation and pass parameters in a map; this one sends the calling
	 * package plus the certificate-pinning version.
	 */
	public static Cursor queryPinnedPublicKeys(Context context, String certPinningVersion) {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("pkgName", citrix.android.content.Context.getPackageName(context));
		queryParameters.put("certPinningVersion", certPinningVersion);

		return SecureHubProvider.queryProvider(context, "getPinnedPublicKeys", queryParameters, null);
	}

	/**
	 * Get an Instance of SecureHubMamClient
	 */
	public synchronized static SecureHubMamClient getInstance() {
		return instance;
	}

	/**
	 * Creates the instance from the Secure Hub AppInfo bundle when Secure Hub is installed
	 * and provides policies.
	 */
	public synchronized static IMamClient initializeInstance(Context context) {
		// A new instance is created only when the hub is installed, the bundle is non-null and its
		// Policies string is non-empty; on any other path the existing instance, possibly null, is
		// returned unchanged.
		if (AppUtils.isSHInstalled(context)) {
			logger.debug1("SecureHub found.");

			Bundle appInfo = getAppInfoBundle(context);
			if (appInfo != null) {
				// This local variable hides the static policies field; it is only checked for
				// emptiness here, and the parsing happens in updateFromBundle.
				String policies = appInfo.getString("Policies");
				if (!TextUtils.isEmpty(policies)) {
					// Replaces any earlier instance, so callers still holding the old object stop
					// seeing later syncState updates.
					instance = new SecureHubMamClient();
					instance.applyAppInfo(context, appInfo);
				} else {
					logger.error("Failed to get Policies from SecureHub for " + citrix.android.content.Context.getPackageName(context));
				}
			} else {
				logger.error("Failed to get AppInfo Bundle from SecureHub for " + citrix.android.content.Context.getPackageName(context));
			}
		} else {
			logger.debug1("SecureHub not found.");
		}
		return instance;
	}

	@VisibleForTesting
	protected static AppState.ApplicationState parseApplicationState(Bundle appInfo) {
		// UNKNOWN is returned when the key is absent or its value is null.
		AppState.ApplicationState applicationState = AppState.ApplicationState.UNKNOWN;
		if (appInfo.containsKey("AppState")) {
			MAMAppInfo.AppState appState = (MAMAppInfo.AppState) appInfo.getSerializable("AppState");
			if (appState != null) {
				// Disabled and ServicesDisabled both map to DISABLED, so callers cannot tell them
				// apart after parsing.
				switch (appState) {
					case Enable:
						applicationState = AppState.ApplicationState.ENABLED;
						break;
					case Disabled:
						applicationState = AppState.ApplicationState.DISABLED;
						break;
					case ServicesDisabled:
						applicationState = AppState.ApplicationState.DISABLED;
						break;
					case NotFound:
						applicationState = AppState.ApplicationState.NOT_FOUND;
						break;
					default:
						applicationState = AppState.ApplicationState.UNKNOWN;
						break;
				}
			}
		}
		return applicationState;
	}

	@VisibleForTesting
	protected static AppState.AppSubscriptionState parseSubscriptionState(Bundle appInfo) {
		// A missing key or null value gives MissingSubscription. AVAILABLE maps to notSubscribed,
		// SUBSCRIBED to subscribed, and every other value to denied.
		AppState.AppSubscriptionState resultSubscriptionState = AppState.AppSubscriptionState.MissingSubscription;
		if (appInfo.containsKey("SubscriptionState")) {
			MAMAppInfo.SubscriptionState subscriptionState = (MAMAppInfo.SubscriptionState) appInfo.getSerializable("SubscriptionState");
			if (subscriptionState != null) {
				switch (subscriptionState) {
					case AVAILABLE:
						resultSubscriptionState = AppState.AppSubscriptionState.notSubscribed;
						break;
					case SUBSCRIBED:
						resultSubscriptionState = AppState.AppSubscriptionState.subscribed;
						break;
					default:
						resultSubscriptionState = AppState.AppSubscriptionState.denied;
						break;
				}
			}
		}
		return resultSubscriptionState;
	}

	private static void notifyUnenrollUnsupported(MamSdkCallback result) {
		MamSdkResults authResult = new MamSdkResults();
		authResult.mamSdkException = new MamSdkException("MAM UnEnrollment not supported, must unenroll through SecureHub");
		result.onFailure(authResult);
	}

	public static Cursor queryAccountInfo(Context context) {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("pkgName", citrix.android.content.Context.getPackageName(context));

		return SecureHubProvider.queryProvider(context, "accountInfo", queryParameters, null);
	}

	/**
	 * Shares the class monitor with the inner block of updateFromBundle, so a reader never gets
	 * policies halfway through being replaced.
	 */
	public synchronized static Policies getPolicies() {
		return policies;
	}

	@VisibleForTesting
	protected static void initializeAnalytics(Context context, String id) {
		logger.enter("initializeAnalytics");
		GoogleAnalyticsAPI.TrackingIdType type;
		// A package name ending in ".test", such as "a.b.app.test", selects the QA tracking id;
		// "a.b.app" selects PRODUCTION.
		if (citrix.android.content.Context.getPackageName(context).endsWith(".test")) {
			type = GoogleAnalyticsAPI.TrackingIdType.QA;
		} else {
			type = GoogleAnalyticsAPI.TrackingIdType.PRODUCTION;
		}
		logger.info("Initializing Google Analytics with clientId=" + id + ", trackingId=" + type.name());
		GoogleAnalyticsAPI.initialize(context, id, type);
		// The client id is stored before the helper instance is created with the Google Analytics
		// provider.
		AnalyticsHelper.setClientId(id);
		AnalyticsHelper.setInstance(context, AnalyticsProvider.GOOGLE_ANALYTICS);
		logger.exit("initializeAnalytics");
	}

	public static Bundle getAppInfoBundle(Context context) {
		// Requests the bundle for this app's own package name, with the boolean flag false.
		return SecureHubProvider.getAppInfo(context, false, citrix.android.content.Context.getPackageName(context));
	}

	public synchronized static String getServerType() {
		return serverType;
	}

	@VisibleForTesting
	protected static boolean parseClientProperties(Bundle appInfoBundle) {
		boolean result = false;
		Bundle properties = appInfoBundle.getBundle("ClientProperties");
		if (properties != null) {
			result = true;
			HashMap<String, String> propertyMap = new HashMap<>();
			for (String key : properties.keySet()) {
				propertyMap.put(key, properties.getString(key));
			}
			// Assigning a new map means keys missing from this bundle are dropped rather than kept
			// from the last parse.
			clientProperties = propertyMap;
		}
		return result;
	}

	/**
	 * Get or create an instance of SecureHubMamClient
	 */
	public synchronized static IMamClient getOrCreateInstance(Context context) {
		// Unlike initializeInstance, the instance is created even when the bundle is null, so
		// later calls return this object with default state until syncState loads a bundle.
		if (instance == null) {
			instance = new SecureHubMamClient();
			Bundle appInfo = SecureHubProvider.getAppInfo(context, false, citrix.android.content.Context.getPackageName(context));
			if (appInfo != null) {
				instance.applyAppInfo(context, appInfo);
			} else {
				logger.error("Failed to get AppInfo Bundle from SecureHub for " + citrix.android.content.Context.getPackageName(context));
			}
		}
		return instance;
	}

	public static boolean isMamEnabled() {
		return SecureHubProvider.isMdmType();
	}

	public static Cursor queryPinningRequired(Context context) {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("pkgName", citrix.android.content.Context.getPackageName(context));

		return SecureHubProvider.queryProvider(context, "isPinningRequired", queryParameters, null);
	}

	public static Cursor queryMdmPoliciesXml(Context context) {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("pkgName", citrix.android.content.Context.getPackageName(context));

		return SecureHubProvider.queryProvider(context, "mdmPoliciesXML", queryParameters, null);
	}

	public static Bundle getShareFileConnectorBackground(Context context) {
		Bundle bundle;
		logger.enter("getShareFileConnectorBackground");
		bundle = SecureHubProvider.getSettingsBundle(context);
		logger.exit("getShareFileConnectorBackground", bundle);

		return bundle;
	}

	public static Cursor queryUeVaultStatus(Context context) {
		Map<String, String> queryParameters = new HashMap<>();
		queryParameters.put("pkgName", citrix.android.content.Context.getPackageName(context));

		return SecureHubProvider.queryProvider(context, "ueVaultStatus", queryParameters, null);
	}

	@VisibleForTesting
	protected void applyAppInfo(Context context, Bundle appInfo) {
		updateFromBundle(appInfo);
		final String id = appInfo.getString("analyticsClientId");
		// Analytics starts only for a non-null, non-empty id; the value comes from this bundle,
		// not the static field.
		if (id != null && id.length() > 0) {
			initializeAnalytics(context, id);
		}
		// Pushes the static policies, which are still the previous ones if this bundle had no
		// Policies string.
		ConfigAPI.getInstance().putPolicies(context, policies);
	}

	@Override
	public String authEventFilter(String event) {
		return event;
	}

	/**
	 * Starts the Secure Hub authentication activity; the result is delivered to the callback.
	 */
	@Override
	public MamSdkResults authenticateToGateway(@NonNull Context context, @Nullable MamSdkCallback callback) {
		// The method always returns null; the outcome reaches the callback through
		// AuthResultHandler. All four startAuth flags are false here, whereas the refresh methods
		// each set a different one.
		MamSdkResults result = null;
		Handler handler = new AuthResultHandler(callback);
		Messenger messenger = new Messenger(handler);
		boolean started = MamClientAuthActivity.startAuth(context, messenger, false, false, false, false);

		// With a null callback a failed start is not reported.
		if (!started && callback != null) {
			notifyAuthStartFailure(callback);
		}
		return result;
	}

	/**
	 * Takes the instance monitor and then the class monitor, so appState and the static fields are
	 * updated under the same locks their getters use; keep this order to avoid lock-order
	 * inversions.
	 */
	public synchronized void updateFromBundle(Bundle appInfo) {
		if (appInfo == null) return;

		synchronized (SecureHubMamClient.class) {
			if (!parseClientProperties(appInfo))
				logger.warning("Did not obtain clientProperties from initial AppInfo Bundle");

			// The second argument is the fallback used when the key is absent.
			analyticsClientId = appInfo.getString("analyticsClientId", analyticsClientId);
			appState.setApplicationState(parseApplicationState(appInfo));
			appState.setAppSubscriptionState(parseSubscriptionState(appInfo));

			// The resource id is overwritten only when the key is present, so isManaging can stay
			// true after a bundle without it.
			if (appInfo.containsKey("appResourceId"))
				appState.setAppResourceId(appInfo.getString("appResourceId"));

			String sPolicies = appInfo.getString("Policies");

			// Without policies both policies and securityGroup keep their previous values.
			if (sPolicies == null || sPolicies.length() == 0)
				logger.warning("Got AppInfo Bundle from SecureHub but no policies!");
			else {
				// Parsing into a new object replaces the old policies instead of merging with
				// them.
				policies = new Policies();
				policies.parse(sPolicies);

				String sSecurityGroup = policies.getPolicyValue("SecurityGroup");

				// securityGroup changes only when the SecurityGroup policy exists, so the
				// dictionary calls keep the earlier group otherwise.
				if (sSecurityGroup != null) {
					securityGroup = sSecurityGroup;
				}
			}

			// Read last, with the current value as the fallback when the key is missing.
			serverType = appInfo.getString("ServerType", serverType);
		}
	}

	/**
	 * Enrollment is not supported here; always reports a failure.
	 */
	@Override
	public void enroll(@NonNull Context context, @Nullable Handler callerThreadHandler, @Nullable String userHint, @NonNull MamSdkCallback callback) {
		// No enrollment is attempted; the failure result is built and handed to the dispatcher on
		// every call.
		MamSdkResults authResult = new MamSdkResults();
		authResult.mamSdkException = new MamSdkException("MAM Enrollment not supported, must enroll through SecureHub");
		// CallbackDispatcher is given the possibly null handler and decides which thread delivers
		// the failure.
		CallbackDispatcher.dispatchResult(callerThreadHandler, callback, authResult);
	}

	/**
	 * Returns the AG FQDN list provided by Secure Hub.
	 *
	 * @param context: Android Application context
	 */
	@Override
	public List<String> getAGFQDNList(@NonNull Context context) {
		return SecureHubProvider.getAgFqdnList(context);
	}

	@Override
	public Bundle getCert(@NonNull Context context, boolean allowAuth) {
		return SecureHubProvider.getCert(context, allowAuth);
	}

	/*
	 * Get the Client properties
	 */
	@Override
	public Map<String, String> getClientProperties() {
		// Returns the live static map; after refreshClientProperties this getter returns a new
		// map, while references taken earlier keep the old contents.
		return clientProperties;
	}

	@Override
	public MamState.MAMClientType getClientType() {
		return MamState.MAMClientType.SECURE_HUB;
	}

	/**
	 * Every operation reads securityGroup when it is called, so a later policy update changes the
	 * scope of the next dictionary call without creating a new object.
	 */
	static IMdxDictionary dictionaryApis = new IMdxDictionary() {
		@Override
		public boolean deleteDictionary(Context context, String dictionaryName) {
			return MdxDictionaryStore.deleteDictionary(context, dictionaryName, securityGroup);
		}

		@Override
		public boolean editDictionary(Context context, Object dictionaryOperations) {
			return MdxDictionaryStore.updateDictionary(context, dictionaryOperations, securityGroup);
		}

		@Override
		public Object readDictionary(Context context, String dictionaryName) {
			return MdxDictionaryStore.readDictionary(context, dictionaryName, securityGroup);
		}

		@Override
		public boolean saveDictionary(Context context, Object dictionaryOperations) {
			return MdxDictionaryStore.saveDictionary(context, dictionaryOperations, securityGroup);
		}

		@Override
		public boolean startNotifyDictionary(Context context, String dictionaryName, Messenger notifyMessenger) {
			// Notifications are registered under the name and security group, with null in the
			// second argument position.
			return MdxDictionaryStore.startNotifyDictionary(context, null, dictionaryName, securityGroup, notifyMessenger);
		}

		@Override
		public boolean stopNotifyDictionary(Context context, String dictionaryName) {
			return MdxDictionaryStore.stopNotifyDictionary(context, null, dictionaryName, securityGroup);
		}

	};

	@Override
	public IMdxDictionary getDictionaryAPIs() {
		return dictionaryApis;
	}

	/*
	 * Get the MDX User Dictionary, or a device identity bundle if it is not available
	 */
	@Override
	public Bundle getFeatureFlagsIdentityBundle(@NonNull Context context) {
		final String mdxUserDictionaryName = "MDXUserDictionary";
		// The user dictionary is read within the current security group; a null result falls back
		// to a bundle built from device identity.
		Bundle identityInfo = MdxDictionaryStore.readDictionaryBundle(context, mdxUserDictionaryName, securityGroup);
		if (identityInfo == null) {
			return DeviceIdentifyInfo.buildIdentityBundle(context);
		} else {
			return identityInfo;
		}
	}

	@Override
	public Bundle getTranslatedUrl(@NonNull Context context, @NonNull String originalUrl, boolean isForward, boolean waitForLogin) {
		return SecureHubProvider.getTranslatedUrl(context, originalUrl, isForward, waitForLogin);
	}

	/**
	 * This method returns the Connector settings. If the local settings are not usable, they are refreshed.
	 */
	@Override
	public TunnelConfiguration getTunnelConfiguration(@NonNull Context context) throws MamSdkException {
		// The VPN SDK mode comes from the current client properties. If the loaded settings are
		// not usable, refreshTunnelConfiguration builds a fresh object from the context and sets
		// the mode again.
		SecureHubTunnelConfiguration config = SecureHubTunnelConfiguration.fromContext(context);
		config.setVpnSdkMode(config.getVpnSdkModeFromProperties(getClientProperties()));
		if (!config.isUsable()) {
			config = (SecureHubTunnelConfiguration) refreshTunnelConfiguration(context);
		}
		return config;
	}

	/**
	 * Get the user name of the currently logged in user
	 */
	@Override
	public String getUserName(Context context) {
		return SecureHubProvider.getUsername(context);
	}

	@Override
	public boolean isManaging() {
		// True exactly when a resource id has been stored in appState.
		return appState.getAppResourceId() != null;
	}

	/**
	 * Load the TunnelConfiguration
	 */
	@Override
	public SecureHubTunnelConfiguration loadTunnelConfiguration(@NonNull Context context) {
		// Same as getTunnelConfiguration but with no usability check and no refresh.
		SecureHubTunnelConfiguration config = SecureHubTunnelConfiguration.fromContext(context);
		config.setVpnSdkMode(config.getVpnSdkModeFromProperties(getClientProperties()));
		return config;
	}

	@Override
	public void login(@NonNull Context context, @NonNull Messenger result) throws MamSdkException {
		// Flag pattern matches refreshPolicies. When the activity cannot start, the failure is
		// only logged and the result Messenger receives nothing from this method.
		if (!MamClientAuthActivity.startAuth(context, result, false, true, false, false)) {
			logger.critical("Failed to login, app is in background");
		}
	}

	/**
	 * Refreshes clientProperties from the AppInfo bundle on a background thread
	 */
	@Override
	public void refreshClientProperties(Context context, final MamSdkCallback callback) {

		// Returns at once; the callback fires later on the executor thread, not on the caller's
		// thread.
		executor.execute(() -> loadClientProperties(context, callback));

	}

	@Override
	public void refreshDeviceState(@NonNull Context context, @NonNull MamSdkCallback result) {
		Handler handler = new AuthResultHandler(result);
		Messenger messenger = new Messenger(handler);
		// Only the third startAuth flag is set for a device-state refresh.
		boolean started = MamClientAuthActivity.startAuth(context, messenger, false, false, true, false);

		if (!started) {
			notifyAuthStartFailure(result);
		}
	}

	@Override
	public void refreshPolicies(@NonNull Context context, @NonNull MamSdkCallback result) throws MamSdkException {
		Handler handler = new AuthResultHandler(result);
		Messenger messenger = new Messenger(handler);
		// Only the second flag is set, the same pattern login uses.
		boolean started = MamClientAuthActivity.startAuth(context, messenger, false, true, false, false);

		if (!started) {
			notifyAuthStartFailure(result);
		}
	}

	@Override
	public void refreshResources(@NonNull Context context, @NonNull MamSdkCallback result) throws MamSdkException {
		Handler handler = new AuthResultHandler(result);
		Messenger messenger = new Messenger(handler);
		// Only the first flag is set for a resource refresh.
		boolean started = MamClientAuthActivity.startAuth(context, messenger, true, false, false, false);

		if (!started) {
			notifyAuthStartFailure(result);
		}
	}

	/**
	 * Fetches an STA ticket from Secure Hub and reports it through the callback
	 */
	@Override
	public void refreshSTATicket(@NonNull Context context, @NonNull MamSdkCallback result) {
		MamSdkResults authResult = new MamSdkResults();
		// A null or empty ticket leads to onFailure with no exception set, so callers see only the
		// missing staTicket.
		authResult.staTicket = SecureHubProvider.getStaTicket(context);
		if (TextUtils.isEmpty(authResult.staTicket)) {
			result.onFailure(authResult);
		} else {
			result.onSuccess(authResult);
		}
	}

	/**
	 * This method refreshes the Connector settings.
	 */
	@Override
	public TunnelConfiguration refreshTunnelConfiguration(@NonNull final Context context) {
		SecureHubTunnelConfiguration config = SecureHubTunnelConfiguration.fromContext(context);
		// Refreshes through the configuration object before the VPN mode is applied, so the mode
		// is set after the refresh rather than overwritten by it.
		config.refreshTunnelConfiguration(context);
		config.setVpnSdkMode(config.getVpnSdkModeFromProperties(getClientProperties()));
		return config;
	}

	@Override
	public Bundle revokeCert(@NonNull Context context, boolean removeKey, String thumbprint) {
		return SecureHubProvider.revokeCert(context, removeKey, thumbprint);
	}

	@Override
	public void saveTunnelConfiguration(@NonNull Context context, @NonNull TunnelConfiguration newConfig) {
		//nothing to save for Secure Hub
	}

	/**
	 * Starts the Secure Hub auth activity to obtain an STA ticket
	 */
	@Override
	public boolean startSTATicketActivityForResult(@NonNull Activity activity, int resultActivityRequestCode) {

		// Start Secure Hub in getSTATicket mode
		Intent intent = citrix.android.content.Intent.createObject();
		citrix.android.content.Intent.setClassName(intent, AppUtils.getSHPackageName(), AppUtils.getSHAuthActivityClassName());
		// The GetSTATicket extra selects the ticket mode of the hub auth activity; the ticket
		// comes back in onActivityResult under resultActivityRequestCode.
		citrix.android.content.Intent.putExtra(intent, "GetSTATicket", true);
		citrix.android.app.Activity.startActivityForResult(activity, intent, resultActivityRequestCode);
		return true;
	}

	/**
	 * Reloads the AppInfo bundle and updates the app state from it
	 */
	@Override
	public boolean syncState(@NonNull Context context) {
		Bundle appInfo;
		boolean appStateChanged = false;

		// Asks for the bundle using the stored app resource id, where the other getAppInfo calls
		// pass the package name.
		appInfo = SecureHubProvider.getAppInfo(context, false, appState.getAppResourceId());
		if (appInfo != null) {
			// Updates go through the current singleton, which may be a different object from this
			// one. True means a bundle arrived, not that any value actually changed.
			getInstance().updateFromBundle(appInfo);
			appStateChanged = true;
		}
		return appStateChanged;
	}

	/**
	 * Unenrollment must be done through Secure Hub; always reports a failure
	 */
	@Override
	public void unenroll(@NonNull Context context, @Nullable Handler callerThreadHandler, @NonNull MamSdkCallback callback) {
		// Without a handler the failure is delivered synchronously on the calling thread; with one
		// it is posted to the handler's thread.
		if (callerThreadHandler == null) {
			MamSdkResults authResult = new MamSdkResults();
			authResult.mamSdkException = new MamSdkException("MAM UnEnrollment not supported, must unenroll through SecureHub");
			callback.onFailure(authResult);
		} else {
			callerThreadHandler.post(() -> notifyUnenrollUnsupported(callback));
		}
	}
}
