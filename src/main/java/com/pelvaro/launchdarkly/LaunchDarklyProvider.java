package com.pelvaro.launchdarkly;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import citrix.java.net.URL;

import com.pelvaro.Log;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * This is the LaunchDarkly client class that does the heart of work of
 * refreshing the feature flags.
 * It makes its own http calls to the launchdarkly endpoints rather than
 * using the calls provided in launchdarkly sdk.
 */
public class LaunchDarklyProvider
{
   private static final String TAG = LaunchDarklyProvider.class.getSimpleName();

   /**
    * FAIL covers no connectivity, an error response, an unparsable body and any exception during
    * refresh.
    */
   public enum RefreshResult
   {
      SUCCESS_NO_CHANGE, SUCCESS_CHANGE, FAIL
   }

   /**
    * This needs to be implemented by the callers using LaunchDarkly provider
    * implementation
    */
   public interface Callback extends LDUser.Callback
   {
      /**
       * Notifies the caller that the feature refresh is done
       */
      void notifyFeatureRefreshComplete(RefreshResult result);

      /**
       * Notifies the user of change in the feature
       */
      void notifyFeatureChange(Context context, String name, Object value, boolean added);

      /**
       * Allows the caller to discard some features from the cache
       */
      void filterFeatures(Context context, LDFeaturesEval features);

      /**
       * Allows the caller to save the feature cache
       */
      void saveFeatures(Context context, LDFeaturesEval features);

      /**
       * Gets the cached feature values
       */
      HashMap<String, Object> getCachedFeatureValues(Context context);

      /**
       * Indicates if the caller is in unit test mode. In unit test mode the refresh
       * callbacks are run on a new thread instead of the UI thread
       */
      boolean isUnitTestMode();

      /**
       * Gets the feature cache time out in milliseconds. Only when this much time is expired,
       * the launch darkly feature refresh is initiated.
       */
      long getFeatureCacheTimeout();

      /*
       * Gets the last time when the features were refreshed
       */
      long getLastFeatureRefreshTime();

      /**
       * Sets last time when the features were refreshed
       */
      void setLastFeatureRefreshTime(long time);

      /*
       * Gets the launch darkly mobile key
       */
      String getMobileKey();

      /**
       * Indicates if network connectivity is available for the feature refresh
       */
      boolean hasConnectivity(Context context);
   }

   /**
    * Read timeout in milliseconds (10 s); it is the only timeout set on these connections.
    */
   private static final int READ_TIMEOUT = 10000;

   private static final String HEADER_CONTENT_TYPE = "Content-Type";
   private static final String HEADER_AUTHORIZATION = "Authorization";
   private static final String HEADER_ACCEPT = "Accept";
   private static final String APPLICATION_JSON = "application/json";
   private static final String ACCEPT_ALL = "*/*";

   private static final String URL_SCHEME = "https";
   private static final String URL_AUTHORITY = "app.launchdarkly.com";
   /**
    * Trailing slash so the encoded user can be appended as the final path segment.
    */
   private static final String URL_MOBILE_EVAL_USERS_PATH = "msdk/eval/users/";
   private static final String URL_MOBILE_EVENTS_BULK_PATH = "mobile/events/bulk";
   /**
    * Setting (system property) that points the calls at another flag service, such as a local
    * one: its base URL, e.g. http://127.0.0.1:8080.
    */
   public static final String SERVICE_URL_PROPERTY = "launchdarkly.service.url";

   public interface IHttpRequestCreator
   {
      /**
       * Creates the connection for the msdk/eval/users/ request. Callers can
       * use this interface to customize the http connection
       */
      HttpURLConnection createEvalUserRequest() throws IOException;

      /**
       * Makes an api call to send the LD event bulk request.
       */
      void makeLDEventsBulkRequest(LDFeaturesEval features) throws IOException;
   }

   /**
    * Default creator; an inner class so it can use this provider's user and callback.
    */
   private class LDHttpRequestCreator implements IHttpRequestCreator
   {
      @Override
      public HttpURLConnection createEvalUserRequest() throws IOException
      {
         return getLDEvalConnection();
      }

      @Override
      public void makeLDEventsBulkRequest(LDFeaturesEval features) throws IOException
      {
         makeLaunchDarklyEventsBulkRequest(features);
      }
   }

   private Callback mCallback;
   private Handler mUIHandler;
   /**
    * Replaced as a whole when a refresh finds changes; never null after construction.
    */
   private LDFeaturesEval mFeatures;
   private LDUser mUser;

   private LaunchDarklyProvider.IHttpRequestCreator mReqCreator;

   /**
    * Constructor.
    *
    * @param context  android context
    * @param callback callback for customizing various LD provider tasks
    */
   public LaunchDarklyProvider(Context context, Callback callback)
   {
      // Log must be ready before the LDUser constructor logs the user.
      Log.initialize(context);
      mFeatures = null;
      mCallback = callback;
      mUIHandler = new Handler(Looper.getMainLooper());
      // User properties are read from the callback once, here.
      mUser = new LDUser(context, mCallback);
      // Make features eval based on the cached value, so that, client not waiting for the
      // refresh could get the features with last set of saved values
      mFeatures = makeFeaturesEval(mCallback.getCachedFeatureValues(context));
      // The default creator can be replaced afterwards through setHttpRequestCreator, for example
      // in tests.
      setHttpRequestCreator(new LDHttpRequestCreator());
   }

   /**
    * Never returns null: a null cache gives an empty evaluation, so lookups work before the first
    * refresh.
    */
   public static LDFeaturesEval makeFeaturesEval(HashMap<String, Object> cachedFeatures)
   {
      LDFeaturesEval featuresEval = new LDFeaturesEval();
      if(cachedFeatures != null)
      {
         Set<String> keys = cachedFeatures.keySet();
         for(String key : keys)
         {
            LDFeature feature = new LDFeature();
            feature.setName(key);
            feature.setValue(cachedFeatures.get(key));
            featuresEval.add(key, feature);
         }
      }
      return featuresEval;
   }

   /**
    * Checks if provider should update the features from the launchdarkly server
    */
   private boolean shouldUpdate()
   {
      boolean forceUpdate = false;
      long lastTime = mCallback.getLastFeatureRefreshTime();
      long now = System.currentTimeMillis();
      long diff = now - lastTime;
      long timeout = mCallback.getFeatureCacheTimeout();
      // A last time of 0 means never refreshed. Expiry is strict: with a timeout of 60000, a
      // refresh 60000 ms ago is still fresh, and one 60001 ms ago is due.
      if((lastTime == 0) || (diff > timeout))
         forceUpdate = true;
      return forceUpdate;
   }

   /**
    * Gets the list of useful features
    *
    * @return The features list from the LaunchDarkly implementation
    */
   public List<LDFeature> getFeatures()
   {
      return mFeatures.getFeatureList();
   }

   /**
    * Calls LaunchDarkly msdk/eval/users/ to refresh the current values. The refresh is
    * skipped while the cached values have not expired, unless forced
    *
    * @param context to initialize resources
    */
   public void updateFeatures(final Context context, boolean forceUpdate)
   {
      // The refresh runs synchronously on the calling thread; only the notifications are posted.
      if(!forceUpdate && !shouldUpdate())
      {
         Log.d(TAG, "Features refresh not required");
         return;
      }

      final boolean featureChanged;
      final RefreshResult refreshResult;
      // Captured before refresh, which may replace mFeatures, so the change can be diffed
      // afterwards.
      final LDFeaturesEval oldFeatures = mFeatures;
      RefreshResult result = RefreshResult.FAIL;

      // Without connectivity the result stays FAIL, yet the completion callback still fires.
      if(mCallback.hasConnectivity(context))
      {
         long startTime = SystemClock.elapsedRealtime();
         try
         {
            result = refresh(context);
         }
         catch(Exception ex)
         {
            // Any exception, including runtime ones, becomes a FAIL result instead of reaching the
            // caller.
            Log.e(TAG, "Exception thrown = " + ex.getMessage(), ex);
         }
         long took = SystemClock.elapsedRealtime() - startTime;
         Log.d(TAG, "finished update, took = " + took);
      }
      else
      {
         Log.d(TAG, "Network not available");
      }
      featureChanged = (result == RefreshResult.SUCCESS_CHANGE);
      refreshResult = result;
      final LDFeaturesEval newFeatures = mFeatures;

      // The features are captured when the runnable is posted, not when it runs. Change
      // notifications go before the completion callback.
      Runnable runnable = new Runnable()
      {
         @Override
         public void run()
         {
            if(featureChanged)
               notifyFeaturesChange(context, newFeatures, oldFeatures);
            mCallback.notifyFeatureRefreshComplete(refreshResult);
         }
      };

      if(mCallback.isUnitTestMode())
      {
         Thread thread = new Thread(runnable);
         thread.start();
      }
      else
      {
         mUIHandler.post(runnable);
      }
   }

   /*
    * Refreshes the LD features
    */
   @VisibleForTesting
   public RefreshResult refresh(Context context)
   {
      // Only IO and URL errors are caught here; other exceptions propagate to the caller.
      RefreshResult refreshResult = RefreshResult.FAIL;
      try
      {
         HttpURLConnection connection = mReqCreator.createEvalUserRequest();
         GsonClass response = processLaunchDarklyResponse(connection);
         if(response == null)
         {
            Log.e(TAG, "Couldn't convert JSON response to java objects");
            return RefreshResult.FAIL;
         }

         if(response instanceof LDFeaturesEval)
         {
            LDFeaturesEval features = (LDFeaturesEval) response;
            // Allow caller to filter the features
            mCallback.filterFeatures(context, features);
            // Filtering happens before the comparison, so discarded features neither count as a
            // change nor get saved.
            int diff = LDFeaturesEval.compare(mFeatures, features);
            if(diff != 0)
            {
               // Saved only when something differs; an unchanged result leaves the cache and
               // storage untouched.
               refreshResult = RefreshResult.SUCCESS_CHANGE;
               Log.i(TAG, "New LaunchDarkly features received : \n" + features.print());
               mFeatures = features;
               // Persist the changes
               mCallback.saveFeatures(context, features);
            }
            else
            {
               refreshResult = RefreshResult.SUCCESS_NO_CHANGE;
               Log.i(TAG, "No change in the LaunchDarkly features");
            }

            // Call mobile/events/bulk
            mCallback.setLastFeatureRefreshTime(System.currentTimeMillis());
            // The refresh time is recorded only for a successful evaluation response, so errors
            // retry on the next call. Events are sent on every success, changed or not.
            mReqCreator.makeLDEventsBulkRequest(features);
         }
         else if(response instanceof LDError)
         {
            refreshResult = RefreshResult.FAIL;
            LDError error = (LDError) response;
            Log.e(TAG, "LaunchDarkly error = " + error);
         }

      }
      catch(MalformedURLException ex1)
      {
         Log.e(TAG, "Malformed URL for LaunchDarkly = ", ex1);
      }
      catch(IOException ex2)
      {
         Log.e(TAG, "IOException sending to LaunchDarkly = ", ex2);
      }

      return refreshResult;
   }

   /**
    * Returns LDFeaturesEval for HTTP 200, LDError for other codes, and null when reading or
    * parsing fails. The connection is always disconnected.
    */
   public static GsonClass processLaunchDarklyResponse(HttpURLConnection connection)
   {
      GsonClass ret = null;
      try
      {
         int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(connection);
         Gson gson = new Gson();
         citrix.java.net.HttpURLConnection.getErrorStream(connection);
         Log.d(TAG, "LaunchDarkly response, code : " + responseCode);
         InputStream is;
         if(responseCode == HttpURLConnection.HTTP_OK)
         {
            is = citrix.java.net.HttpURLConnection.getInputStream(connection);
         }
         else
         {
            is = citrix.java.net.HttpURLConnection.getErrorStream(connection);
         }
         if(responseCode != HttpURLConnection.HTTP_OK)
         {
            Log.e(TAG, "Error while executing LaunchDarkly response, Response Code : " + responseCode);
            JsonReader reader = new JsonReader(new InputStreamReader(is));
            ret = (GsonClass) gson.fromJson(reader, LDError.class);
         }
         else
         {
            String result = IOUtils.toString(is, "UTF-8");
            Log.d(TAG, "LaunchDarkly response : " + responseCode + "\nResponse :\n" + result);
            // Only top-level String and Boolean values become features; numbers, objects and
            // arrays are logged and skipped. An empty object gives an evaluation with no items.
            JSONObject jsonObject = new JSONObject(result);
            Iterator<String> keys = jsonObject.keys();
            LDFeaturesEval features = new LDFeaturesEval();
            while(keys.hasNext())
            {
               String key = keys.next();
               Object o = jsonObject.get(key);
               if(!((o instanceof String) || (o instanceof Boolean)))
               {
                  Log.w(TAG, "LD feature value is neither Boolean nor String key : " + key + ", Skipping the feature");
                  continue;
               }

               LDFeature feature = new LDFeature();
               feature.setName(key);
               feature.setValue(o);
               features.add(key, feature);
            }
            ret = features;
         }
      }
      catch(Exception ex)
      {
         Log.e(TAG, "Exception occurred while processing LaunchDarkly response : " + ex);
      }
      finally
      {
         if(connection != null)
         {
            citrix.java.net.HttpURLConnection.disconnect(connection);
         }
      }
      return ret;
   }

   /**
    * Notifies a change in the features. It compares the old value with the new value
    * and calls the notification api for each of the new feature values
    */
   private void notifyFeaturesChange(Context context, LDFeaturesEval featuresNew, LDFeaturesEval featuresOld)
   {
      // Only features in the new set are reported; ones that disappeared get no callback. A
      // feature is new when the old set lacks its name, and changed when LDFeature.equals says it
      // differs.
      if(featuresNew != null)
      {
         List<LDFeature> newFeatures = featuresNew.getFeatureList();
         for(LDFeature newFeature : newFeatures)
         {
            String name = newFeature.getName();
            boolean isNew;
            if(featuresOld != null && featuresOld.hasFeature(name))
            {
               isNew = false;
               LDFeature oldFeature = featuresOld.getFeature(name);
               if(!newFeature.equals(oldFeature))
               {
                  mCallback.notifyFeatureChange(context, newFeature.getName(), newFeature.getValue(), isNew);
               }
            }
            else
            {
               isNew = true;
               mCallback.notifyFeatureChange(context, newFeature.getName(), newFeature.getValue(), isNew);
            }
         }
      }
   }

   /**
    * Gets the feature value of a key
    *
    * @param key key to look for a feature
    * @return The value of the feature. Null if feature is not found
    */
   public Object getFeatureValue(String key)
   {
      return mFeatures.getFeatureValue(key);
   }

   private HttpURLConnection getLDEvalConnection() throws IOException
   {
      // The user JSON is encoded URL-safe without line breaks so it fits one path segment, and
      // appendEncodedPath adds it unescaped. For example, "{}" encodes to "e30=".
      byte[] bytes = Base64.encode(mUser.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
      String userStr = new String(bytes, "UTF-8");
      Uri.Builder builder = serviceUriBuilder();
      builder.path(URL_MOBILE_EVAL_USERS_PATH).appendEncodedPath(userStr);
      String appUri = builder.toString();
      Log.d(TAG, "Making LaunchDarkly " + URL_MOBILE_EVAL_USERS_PATH + " request, Uri : " + appUri);
      HttpURLConnection locationConn = getLaunchDarklyConnection(appUri, "GET");

      citrix.java.net.HttpURLConnection.setRequestProperty(locationConn, HEADER_CONTENT_TYPE, APPLICATION_JSON);
      return locationConn;
   }

   private void makeLaunchDarklyEventsBulkRequest(LDFeaturesEval features) throws IOException
   {
      Log.d(TAG, "Making call to " + URL_MOBILE_EVENTS_BULK_PATH + " endpoint");
      if((features == null) || (features.getCount() <= 0))
      {
         return;
      }
      List<LDEventsBulkFeature> ldEventsBulkFeatureList = new ArrayList<>();
      List<LDFeature> featureList = features.getFeatureList();
      // All events of one batch share the same creation time.
      long creationDate = System.currentTimeMillis();
      for(LDFeature feature : featureList)
      {
         LDEventsBulkFeature ldeEventsBulkFeature = new LDEventsBulkFeature();
         ldeEventsBulkFeature.creationDate = creationDate;
         ldeEventsBulkFeature.key = feature.getName();
         ldeEventsBulkFeature.featureKeyValue = feature.getValue();
         ldeEventsBulkFeature.user = mUser;
         ldEventsBulkFeatureList.add(ldeEventsBulkFeature);
      }

      Uri.Builder builder = serviceUriBuilder();
      builder.path(URL_MOBILE_EVENTS_BULK_PATH);
      String appUri = builder.toString();
      HttpURLConnection ldEventsBulkConn = null;

      try
      {
         ldEventsBulkConn = getLaunchDarklyConnection(appUri, "POST");
         citrix.java.net.HttpURLConnection.setRequestProperty(ldEventsBulkConn, HEADER_CONTENT_TYPE, APPLICATION_JSON);
         citrix.java.net.HttpURLConnection.setDoOutput(ldEventsBulkConn, true);

         // List.toString joins the elements' toString with ", " inside brackets, so the body is a
         // JSON array: two features give "[{...}, {...}]".
         String jsonResponse = ldEventsBulkFeatureList.toString();
         OutputStream os = citrix.java.net.HttpURLConnection.getOutputStream(ldEventsBulkConn);
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
         writer.write(jsonResponse);
         writer.flush();
         writer.close();
         os.close();

         // Reading the response code waits for the server reply. The code is only logged, and
         // IOExceptions are logged rather than thrown.
         int responseCode = citrix.java.net.HttpURLConnection.getResponseCode(ldEventsBulkConn);
         Log.d(TAG, URL_MOBILE_EVENTS_BULK_PATH + " endpoint response : " + responseCode);

      }
      catch(IOException ex)
      {
         Log.e(TAG, "IOException occurred while making call to " + URL_MOBILE_EVENTS_BULK_PATH + " endpoint \n" + ex);
      }
      finally
      {
         if(ldEventsBulkConn != null)
         {
            citrix.java.net.HttpURLConnection.disconnect(ldEventsBulkConn);
         }
      }
   }

   /**
    * Allows the caller to take control of the HTTP connection creation and usage
    */
   public void setHttpRequestCreator(LaunchDarklyProvider.IHttpRequestCreator reqCreator)
   {
      // Used by later refresh calls; the default calls this provider's own request methods.
      mReqCreator = reqCreator;
   }

   private static Uri.Builder serviceUriBuilder()
   {
      Uri service = Uri.parse(System.getProperty(SERVICE_URL_PROPERTY, URL_SCHEME + "://" + URL_AUTHORITY));
      return new Uri.Builder().scheme(service.getScheme()).encodedAuthority(service.getEncodedAuthority());
   }

   // Base method to create a HTTP/HTTPS urlconnection with the given request method
   private HttpURLConnection getLaunchDarklyConnection(String appUri, String method) throws IOException
   {
      // Each call opens a new connection that the caller must disconnect. The method and headers
      // are set here before any connect, and the key is sent as "api_key <mobile key>".
      HttpURLConnection globalLocationConn = (HttpURLConnection) URL.openConnection(URL.createObject(appUri));
      citrix.java.net.HttpURLConnection.setRequestProperty(globalLocationConn, HEADER_AUTHORIZATION,
            "api_key " + mCallback.getMobileKey());
      citrix.java.net.HttpURLConnection.setRequestMethod(globalLocationConn, method);
      citrix.java.net.HttpURLConnection.setRequestProperty(globalLocationConn, HEADER_ACCEPT, ACCEPT_ALL);
      citrix.java.net.HttpURLConnection.setReadTimeout(globalLocationConn, READ_TIMEOUT);
      return globalLocationConn;
   }
}
