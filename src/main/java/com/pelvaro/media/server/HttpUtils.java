/*
 * Helpers that reach other parts of the host app: logging request and response headers, calling a
 * static getTranslatedUrl method by reflection, and reading internal URL info from a content
 * provider. For the provider, a URI is built from URI_SCHEME, URI_AUTHORITY and the
 * internalURLInfo path, one Base64 string is read from the first row, and its bytes are
 * unmarshalled through a Parcel into a Bundle. getUrlFromBundle then reads the translated URL key
 * from a bundle that getTranslatedUrlBundle returned. Most failures are logged and give a null
 * result instead of an exception.
 */
package com.pelvaro.media.server;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvaro.Log;

import java.lang.reflect.Method;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class HttpUtils {
    private static final String TAG = "com.pelvaro.media.server.HttpUtils";
    private static final String MDX_PROVIDER = "com.pelvaro.work.MDXProvider";
    private static final String URI_PATH_GET_INTERNAL_URL_INFO = "internalURLInfo";
    public static final String URI_SCHEME = "citrix";
    public static final String URI_AUTHORITY = "mdxmdm";
    private static final String COLUMN_INTERNAL_URL_INFO = "internalUrlInfo";

	/**
     * Dumps all http response headers to the log.
     *
     */
    public static void printHeaders(HttpResponse response) {
        Log.d(TAG, "--------Response HEADERS START HTTPS--------");
        Log.d(TAG, response.getStatusLine().toString());
        Header[] headers = response.getAllHeaders();
        for (Header h : headers) {
            Log.d(TAG, h.getName() + " : " + h.getValue());
        }
        Log.d(TAG, "--------Response HEADERS END HTTPS--------");
    }

    public static void printHeaders(HttpRequest request) {

        Log.d(TAG, "--------Request HEADERS START--------");
        Log.d(TAG, request.getRequestLine().toString());
        Header[] headers = request.getAllHeaders();
        for (Header h : headers) {
            Log.d(TAG, h.getName() + " : " + h.getValue());
        }
        Log.d(TAG, "--------Request HEADERS END--------");
    }



	public static Bundle getTranslatedUrlBundle(String url, boolean isWiFi, boolean hasWiFi, Context context) {

		// The target class is looked up by name at run time; if invokeMethod fails it returns
		// null, and this method returns null too. The boolean arguments are boxed into the Object
		// array and unboxed by Method.invoke to match the boolean parameter types.
		return (Bundle) invokeMethod(
		        "com.pelvaro.MAM.Android.AuthSSO.pkop.MDXProvider", "getTranslatedUrl",
		        new Class[] { Context.class, String.class, boolean.class, boolean.class },
		        new Object[] { context, url, isWiFi, hasWiFi });
    }


	/**
     * Get a bundle of the known internal urls. Uses content provider call
     */
    public static Bundle getInternalURLInfoBundle(Context context)
    { 	Bundle results = null;
   		ContentResolver cr = citrix.android.content.Context.getContentResolver(context);
		// Returns null when no provider is registered under MDX_PROVIDER, which leads to the error
		// branch below.
		ContentProviderClient cpc = cr.acquireContentProviderClient(MDX_PROVIDER);
   		String path = URI_PATH_GET_INTERNAL_URL_INFO;
        Log.d(TAG, "mdxprovider call path "+ path);
   		if (cpc != null) {
   		try {
				Uri.Builder uributes = new Uri.Builder();
				uributes.scheme(URI_SCHEME).path(path).authority(URI_AUTHORITY);

                //query the content provider and get the bundle results as byte array
			   	//then unmarshall to convert to a bundle
				Cursor cursor = cpc.query(uributes.build(), null, null, null,null);
				if(cursor != null){
                    // Only the first row is read; any other rows are ignored.
                    if (cursor.moveToFirst()) {
                        String encodedInternalURLBundle = cursor.getString(cursor
                                .getColumnIndex(COLUMN_INTERNAL_URL_INFO));
                        // The column holds raw Parcel bytes as Base64; decoding turns them back
                        // into the byte form that unmarshall expects.
                        byte[] byteInternalURLBundle = android.util.Base64.decode(encodedInternalURLBundle,
                                android.util.Base64.NO_WRAP);

					    // Unmarshall the parcel
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(byteInternalURLBundle, 0, byteInternalURLBundle.length);
                        // unmarshall leaves the read position at the end of the data, so it must
                        // go back to 0 before readBundle can read from the start.
                        parcel.setDataPosition(0);
                        results = parcel.readBundle();
                        // The Bundle has already been read out, so the parcel can go back to its
                        // pool.
                        parcel.recycle();

                    } else{
                        Log.e(TAG, "Failed to read any results from call to " + path);
                    }
                    cursor.close();

				}else {
				    Log.e(TAG, "Failed to get any results from call to "+ path);
				}
			} catch (IllegalArgumentException e) {
			    Log.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
			} catch (RemoteException e) {
                Log.e(TAG, "Got remote exception from MDXProvider path = " + path);
			}
   		    finally
			{
   		        // In finally so the client is released both on success and after a caught
   		        // exception.
   		        cpc.release();
   		    }
        } else {
            Log.e(TAG, "Failed to find MDX Provider in the installed version of Citrix Receiver");
		}
        return results;
   }

    static Object invokeMethod(String className, String methodName,
            Class<?>[] parameterTypes, Object[] parameters) {
        try {
            Class<?> c = Class.forName(className);
            Method method = c.getDeclaredMethod(methodName, parameterTypes);
            // The null receiver means the method must be static; any reflection or invocation
            // failure, including a missing class or method, is caught and yields null.
            return method.invoke(null, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/** Bundle must be obtained by HttpUtils.getTranslatedUrlBundle.
	 * Returns the internal URL associated with the requested public URL.
	 * */
	public static String getUrlFromBundle(Bundle b) {
		// A null bundle, or a bundle without the key, gives null.
		if(b != null)
			return b.getString(HttpConstants.TRANLATED_URL);
		return null;
	}

}
