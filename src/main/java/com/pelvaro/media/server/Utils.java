package com.pelvaro.media.server;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;

import com.pelvaro.Log;
import com.pelvaro.media.WorxViewInitializer;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	public final static int ERROR_CONNECTION_LOST = -1005;
	public static final String IMAGE_HASH;


	static {
		String imagetxt = "IMAGE";
		String base64 = android.util.Base64.encodeToString(imagetxt.getBytes(Charset
			.defaultCharset()), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
		// The first 16 hex characters are appended to image URI hashes as a marker.
		IMAGE_HASH = getHash(base64).substring(0, 16);	
	}
	
	private static final String TAG = Utils.class.getName();

	/**
	 * Calculates the hash of a given input String
	 * 
	 * @param inputString
	 *            , string input which needs to be hashed
	 * @return hashed string value of the input or null
	 */
	public static String getHash(String inputString) {
		StringBuffer stringBuffer = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] byteData = messageDigest.digest(inputString.getBytes());
			stringBuffer = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				stringBuffer.append(String.format("%02x", 0xFF & byteData[i]));
			}
			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * <p>
	 * Rewrites Uri by converting it into format used by server
	 * </p>
	 * 
	 * E.g file:///path/to/image to https://127.0.0.1:port/hash&amp;ticket=ticket
	 * 
	 * 
	 * @param uri
	 * @param type
	 * @param context
	 */
	public static Uri getRewrittenUri(Uri uri, String type, Context context, boolean isImageHash) {
		// Only file and content URIs are rewritten, and only while the port is not -1; all others
		// come back unchanged.
		int port = Helper.getPort();
		if (-1 != port && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {

			String newUriHash = getHash(android.util.Base64.encodeToString(
					uri.toString().getBytes(Charset.defaultCharset()),
					android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE));
			if (isImageHash)
				newUriHash = newUriHash + "_" + IMAGE_HASH;

			// Generate a ticket hash from random bytes, base 64 encoded.
			String hash = getHash(android.util.Base64.encodeToString(WorxView.getInstance(
					context).getRandomBytes(), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE));

			Uri rewrittenUri = Uri.parse((HttpProxy.sUseHTTPServer ? "http"
					: "https")
					+ "://"
					+ "127.0.0.1"
					+ ":"
					+ port
					+ "/"
					+ newUriHash
					+ "&ticket="
					+ hash);

			UriDescriptorMapper.holder holder = new UriDescriptorMapper.holder();
			holder.uri = uri;
			holder.type = type;
			// Keyed by the ticket hash, not the URI hash, so each rewrite gets its own entry.
			updateMapper(hash, holder);

			Log.v(TAG, "rewritten URL path" + rewrittenUri.toString());
			uri = rewrittenUri;

		} else {

			Log.v(TAG, "rewritten URL path" + uri.toString());
		}

		return uri;
	}

	private static void updateMapper(String hash, UriDescriptorMapper.holder holder) {
		
		// Once more than 20 entries exist, every entry is dropped, so older tickets stop
		// resolving.
		if (UriDescriptorMapper.mapper.size() > 20) {
			UriDescriptorMapper.mapper.clear();
		}
		UriDescriptorMapper.mapper.put(hash, holder);
	}

	/**
	 * Determine whether the supplied ssl error is a loopback error pointing to
	 * our own server.
	 * 
	 * Check host and port are that of ours.
	 * 
	 * @param error
	 * @return
	 */
	public static boolean isLoopbackSSLError(SslError error) {
		Uri uri = Uri.parse(error.getUrl());
		int port = uri.getPort();
		String host = uri.getHost();

		return (port == Helper.getPort()) && ("127.0.0.1".equals(host));
	}

	/**
	 * Set the server mode based on the network error.
	 * 
	 * @param type
	 * @param code
	 * @return
	 */
	public static boolean setServerModeBasedOnError(Context context,
			int type, int code) {
		// Switches to plain HTTP when type 1 reports -1004 or a lost connection, unless SSL is
		// forced or HTTP is already on. It returns true only when that switch happens.
		boolean result = false;

		if (type == 1
				&& (code == -1004
				|| code == Utils.ERROR_CONNECTION_LOST)) {
			if (!HttpProxy.sBUseSSLAlways && !HttpProxy.sUseHTTPServer) {
				// Port -1 stops getRewrittenUri from rewriting until initialization sets a new
				// port.
				Helper.setPort(-1);
				result = true;
				HttpProxy.sUseHTTPServer = true;

				WorxViewInitializer.initialize(context, WorxView.getInstance(context).getWorxViewCallback());
			}
		}
		return result;
	}
}
