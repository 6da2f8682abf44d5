/*
 * Runs a gateway login sequence on a background thread and hands an AuthResult2 to a listener.
 * doInBackground calls fetchSessionPage, then login unless the session page already produced a
 * session cookie, then setClient, then fetchConfig, and returns at the first result that is not
 * SUCCESS. The steps share the connection field, which each reopens and disconnects in its finally
 * block, and the sessionCookies set, which storeCookies fills from Set-Cookie headers and
 * getCookie reads. The process-wide default CookieHandler is cleared while the task runs and
 * restored in onPostExecute or onCancelled.
 */
package com.pelvaro.nsg.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.nsg.auth.AuthResult2.ResultCode;
import com.pelvaro.nsg.auth.config.ConfigParser;
import com.pelvaro.nsg.auth.config.VpnConfig;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class NsgAuthTask extends AsyncTask<Void, Void, AuthResult2> {
	/**
	 * Invoked from onPostExecute with the final result, or from onCancelled with an
	 * ERROR_USER_CANCELLED result.
	 */
	public interface OnCompleteListener {
		public void onComplete(Context context, AuthArgs args, AuthResult2 result);
	}
	
	private Context context = null;
	private AuthArgs args = null;
	private OnCompleteListener listener = null;
	/**
	 * Starts at -1 and is set only when /vpn/index.html answers 200; login sends credentials only
	 * when it is 0 or more, and the OAuth retry depends on it still being -1.
	 */
	private int passwordCount = -1;
	/**
	 * Set from the NSG_OAuthToken response header of /vpn/index.html; when true, login adds a
	 * bearer Authorization header.
	 */
	private boolean oauthEnabled = false;
	/**
	 * Holds name/value pairs gathered across all requests of one run; cleared at the start of
	 * doInBackground, and read by getCookie for NSC_AAAC, NSC_VPNERR and pwcount.
	 */
	private HashSet<SessionCookie> sessionCookies = new HashSet<SessionCookie>();
	/**
	 * Reassigned by every step and by retryLogin, so only one request is live at a time and
	 * helpers such as storeCookies and checkOAuthEnabled read whichever response is current.
	 */
	private HttpsURLConnection connection;
	private VpnConfig vpnConfig;
	/**
	 * One array shared by every instance and exposed through getTrustManagers.
	 */
	private static final TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager() };
	/**
	 * The default CookieHandler captured before doInBackground clears it, put back when the task
	 * finishes or is cancelled.
	 */
	private CookieHandler previousCookieHandler;
	private HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier(this);
	/**
	 * Set by fetchSessionPage when a redirect already carries NSC_AAAC, letting doInBackground go
	 * straight to setClient; reset at the start of each run.
	 */
	private boolean skipLogin;
	/**
	 * Lets onCancelled tell whether doInBackground got as far as replacing the default handler
	 * before it restores it.
	 */
	private boolean cookieHandlerReplaced = false;
	
	public NsgAuthTask(Context context, final AuthArgs args, OnCompleteListener listener) {
		super();
		this.context = context;
		this.args = args;
		this.listener = listener;
	}
	
	public static TrustManager[] getTrustManagers() {
		return trustManagers;
	}
	
	/**
	 * Must run after a response has arrived and before disconnect, since it reads headers from the
	 * current connection. Each Set-Cookie value is parsed, expired cookies are dropped, and only
	 * name and value are kept, so a header such as "NSC_AAAC=abc; path=/" stores the pair
	 * NSC_AAAC/abc. A NullPointerException while parsing one header is logged and the loop goes on
	 * with the next header.
	 */
	private void storeCookies() {
		Map<String, List<String>> headers = connection.getHeaderFields();
		List<String> setCookieHeaders = headers.get("Set-Cookie");
		
		if (setCookieHeaders == null) return;
		
		for (String setCookieHeader: setCookieHeaders) {
			try {
				List<HttpCookie> newCookies = HttpCookie.parse(setCookieHeader);
				if (newCookies == null || newCookies.isEmpty()) continue;
				
				for (HttpCookie newCookie: newCookies) {
					if (newCookie.hasExpired()) continue;
					
					SessionCookie sessionCookie = new SessionCookie(newCookie.getName(), newCookie.getValue());
					sessionCookies.add(sessionCookie);
				}
			} catch (NullPointerException npe) {
				Log.d("MDX-NSGAuthAsyncTask", MessageFormat.format("{0} -- Null header for the cookie : {1}", connection.getURL(), setCookieHeader));
			}
		}
	}
	
	/**
	 * Last step: reads the VPN configuration that later goes into the result. It sends NSC_AAAC by
	 * hand, since no cookie handler is active; both routes that reach this step have already
	 * checked that the cookie is present.
	 */
	private AuthResult2 fetchConfig() throws IOException {
		try {
			if (isCancelled()) return new AuthResult2(ResultCode.ERROR_USER_CANCELLED, "User cancelled operation");
			
			connection = openConnection(args.url + "/cfg");
			setBasicHeaders();
			connection.setRequestProperty("Cookie", getCookie("NSC_AAAC").toString());
			connection.connect();
			Log.d("MDX-NSGAuthAsyncTask", "Get /Cfg Response Code " + connection.getResponseCode());
			
			switch (connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK: {
					InputStream inputStream = connection.getInputStream();
					byte[] configBuffer = new byte[8192];
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					
					// Copies the body in 8192-byte chunks until read returns -1, so a
					// configuration of any length is read in full.
					while (true) {
						int readLength = inputStream.read(configBuffer);
						if (readLength == -1) break;
						byteStream.write(configBuffer, 0, readLength);
					}
					
					byte[] configData = byteStream.toByteArray();
					ConfigParser parser = null;
					
					try {
						parser = new ConfigParser(configData, args.url);
					} catch (Exception ex) {
						Log.e("MDX-NSGAuthAsyncTask", "Received bad vpn config from server");
						return new AuthResult2(ResultCode.ERROR_BAD_VPN_CONFIG, "Login failed - bad config received", ex);
					}
					
					// A parser that builds but yields no config is reported the same way as one
					// that throws.
					vpnConfig = parser.getVpnConfig();
					if (vpnConfig == null) return new AuthResult2(ResultCode.ERROR_BAD_VPN_CONFIG, "Login failed - bad config received");
					vpnConfig.setUserAgent(UserAgentProvider.getUserAgent());
					
					// An address without an explicit port gives -1 and is stored as 443; one
					// ending in :8443 stores 8443.
					URI uri = URI.create(args.url);
					int port = uri.getPort();
					vpnConfig.setPort(port == -1 ? 443 : port);
					
					return new AuthResult2();
				}
					
				case HttpURLConnection.HTTP_FORBIDDEN: {
					return new AuthResult2(ResultCode.ERROR_ACCESS_DENIED, "Login failed - Access denied");
				}
				
				default: {
					Log.e("MDX-NSGAuthAsyncTask", "Error fetching /cfg");
					return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - /cfg failed, response code = " + connection.getResponseCode());
				}
			}
			
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
	
	/**
	 * First step: opens the gateway session page and decides what login needs. Cookies are stored
	 * before the status is inspected, so pwcount from a 200 and NSC_AAAC from a 302 are both
	 * available to the branches below.
	 */
	private AuthResult2 fetchSessionPage() throws IOException {
		try {
			if (isCancelled()) return new AuthResult2(ResultCode.ERROR_USER_CANCELLED, "User cancelled operation");
			
			connection = openConnection(args.url + "/vpn/index.html");
			setBasicHeaders();
			connection.connect();
			
			int responseCode = connection.getResponseCode();
			storeCookies();
			
			switch (responseCode) {
				case HttpURLConnection.HTTP_OK: {
					// readPasswordCount uses the pwcount cookie just stored; checkOAuthEnabled
					// reads a header of this same response, so both must run before the finally
					// block disconnects.
					passwordCount = readPasswordCount();
					oauthEnabled = checkOAuthEnabled();
					break;
				}
				
				case HttpURLConnection.HTTP_FORBIDDEN: {
					return new AuthResult2(ResultCode.ERROR_ACCESS_DENIED, "Login failed - Access denied");
				}
				
				// Redirects are not followed (see setBasicHeaders), so the 302 and its Location
				// reach this branch. A redirect to the endpoint-analysis page is refused; any
				// other redirect succeeds only if it already set NSC_AAAC, and login is then
				// skipped. passwordCount and oauthEnabled keep their earlier values on this path.
				case HttpURLConnection.HTTP_MOVED_TEMP: {
					String locationHeader = connection.getHeaderField("Location");
					
					if(locationHeader == null || TextUtils.isEmpty(locationHeader)) {
						return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - null/empty redirect location");
					}
					
					if (locationHeader.equalsIgnoreCase("/epa/epa.html")) return new AuthResult2(ResultCode.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED, "Login failed - Pre-auth EPA enabled on server, failing");
					
					SessionCookie authCookie = getCookie("NSC_AAAC");
					
					if (authCookie == null || TextUtils.isEmpty(authCookie.getValue())) {
						Log.e("MDX-NSGAuthAsyncTask", "Auth not Supported");
						return new AuthResult2(ResultCode.ERROR_AUTH_METHOD_NOT_SUPPORTED, "Login failed - Gateway not configured with supported Authentication type");
					}
					
					Log.i("MDX-NSGAuthAsyncTask", "Session cookie obtained, skipping explicit login call");
					skipLogin = true;
					
					break;
				}
				
				default: {
					Log.e("MDX-NSGAuthAsyncTask", "Error while creating NSG session " + responseCode);
					return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - /vpn/index.html failed, response code = " + responseCode);
				}
			}
			
			return new AuthResult2();
			
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
	
	/**
	 * Posts form-encoded credentials to /cgi/login. With passwordCount 0 or -1 only login and
	 * passwd are sent when it is 0, plus passwd1 when it is 2; with -1 the body stays empty and
	 * only an OAuth header, if enabled, identifies the user. URLEncoder turns a username such as
	 * "a b" into "a+b".
	 */
	private AuthResult2 login() throws IOException {
		try {
			if (isCancelled()) return new AuthResult2(ResultCode.ERROR_USER_CANCELLED, "User cancelled operation");
			
			connection = openConnection(args.url + "/cgi/login");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			setBasicHeaders();
			
			StringBuilder sb = new StringBuilder();
			
			if (passwordCount >= 0) {
				if (args.username == null || args.password == null) return new AuthResult2(ResultCode.ERROR_MISSING_CREDENTIALS, "Login failed - Gateway login requires username and password");
				
				String username = URLEncoder.encode(args.username, "UTF-8");
				String password = URLEncoder.encode(new String(args.password), "UTF-8");
				
				sb.append("login=").append(username).append("&").append("passwd=").append(password);
				
				if(passwordCount == 2) {
					if (args.password2 == null) return new AuthResult2(ResultCode.ERROR_MISSING_CREDENTIALS, "Login failed - Gateway login requires second password");
					
					password = URLEncoder.encode(new String(args.password2), "UTF-8");
					sb.append("&").append("passwd1=").append(password);
				}
			}
			
			if (oauthEnabled) {
				if(args.oauthToken == null) {
					return new AuthResult2(ResultCode.ERROR_MISSING_CREDENTIALS, "Login failed - Gateway login requires OAuth token");
				}
				connection.setRequestProperty("Authorization", "Bearer " + new String(args.oauthToken));
			}
			
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = createWriter(os);
			writer.write(sb.toString());
			writer.flush();
			writer.close();
			os.close();
			
			int responseCode = connection.getResponseCode();
			
			// A gateway that wants only the OAuth token (no password count) and answers 500 gets
			// one retry. The first connection is disconnected before retryLogin replaces the
			// field, and the finally block then disconnects the retry connection.
			if ((oauthEnabled == true) && (passwordCount == -1) && (responseCode == 500)) {
				if (connection != null) connection.disconnect();
				
				connection = retryLogin();
				responseCode = connection.getResponseCode();
			}
			
			Log.d("MDX-NSGAuthAsyncTask", "/cgi/login response code " + responseCode);
			
			switch (responseCode) {
				// Only exact Location paths, compared ignoring case, count as success; an absolute
				// URL with the same path falls through to the error checks. Cookies are stored
				// first because NSC_AAAC or NSC_VPNERR arrive with this redirect.
				case HttpURLConnection.HTTP_MOVED_TEMP: {
					String locationHeader = connection.getHeaderField("Location");
					
					if (TextUtils.isEmpty(locationHeader)) {
						return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - null/empty redirect location");
					}
					
					storeCookies();
					
					if (locationHeader.equalsIgnoreCase("/cgi/setclient?andr") || locationHeader.equalsIgnoreCase("/vpns/choices.html")) {
						SessionCookie authCookie = getCookie("NSC_AAAC");
						
						if (authCookie == null || TextUtils.isEmpty(authCookie.getValue())) {
							Log.e("MDX-NSGAuthAsyncTask", "Server response missing session cookie", new Throwable());
							return new AuthResult2(ResultCode.ERROR_RESPONSE_MISSING_SESSION_COOKIE, "Login failed - did not receive session cookie");
						}
						
						Log.d("MDX-NSGAuthAsyncTask", "Session cookie obtained");
						return new AuthResult2();
					}
					
					if (locationHeader.equalsIgnoreCase("/vpns/postepa.html")) return new AuthResult2(ResultCode.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED, "Login failed - Post-auth EPA enabled on server, failing");
					
					// A redirect that is neither success nor post-auth analysis is treated as bad
					// credentials when the gateway set a non-empty NSC_VPNERR, whose value is put
					// into the message.
					SessionCookie errorCookie = getCookie("NSC_VPNERR");
					
					if (errorCookie != null && !TextUtils.isEmpty(errorCookie.getValue())) {
						String errorMessage = "Login failed - Invalid credentials, error: " + errorCookie.getValue();
						Log.e("MDX-NSGAuthAsyncTask", errorMessage);
						return new AuthResult2(ResultCode.ERROR_INVALID_CREDENTIALS, errorMessage);
					}
					
					return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - /cgi/login failed, response code = " + responseCode);
				}
					
				case HttpURLConnection.HTTP_FORBIDDEN: {
					return new AuthResult2(ResultCode.ERROR_ACCESS_DENIED, "Login failed - Access denied");
				}
				
				default: {
					return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - /cgi/login failed, response code = "	+ responseCode);
				}
			}
			
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
	
	/**
	 * Registers the client for the session using the stored NSC_AAAC cookie. Only a 302 counts as
	 * success here; a 200 is read as the session-limit page and 480 as the license limit.
	 */
	private AuthResult2 setClient() throws IOException {
		try {
			if (isCancelled()) return new AuthResult2(ResultCode.ERROR_USER_CANCELLED, "User cancelled operation");
				
			connection = openConnection(args.url + "/cgi/setclient?andr");
			setBasicHeaders();
			String sessionCookie = getCookie("NSC_AAAC").toString();
			connection.setRequestProperty("Cookie", sessionCookie);
			connection.connect();
			Log.d("MDX-NSGAuthAsyncTask", "SetClient Response Code " + connection.getResponseCode());
			
			int responseCode = connection.getResponseCode();
			
			switch (responseCode) {
				case HttpURLConnection.HTTP_OK: {
					return new AuthResult2(ResultCode.ERROR_SESSION_LIMIT_REACHED, "Login failed - Session limit reached");
				}
				
				case HttpURLConnection.HTTP_MOVED_TEMP: {
					return new AuthResult2();
				}
				
				case 480: {
					return new AuthResult2(ResultCode.ERROR_LICENSE_EXCEEDED, "Login failed - License limit exceeded");
				}
				
				case HttpURLConnection.HTTP_FORBIDDEN: {
					return new AuthResult2(ResultCode.ERROR_ACCESS_DENIED, "Login failed - Access denied");
				}
				
				default: {
					return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - /cgi/setclient?andr failed, response code = " + responseCode);
				}
			}
			
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
	
	/**
	 * Maps the trimmed pwcount cookie to 0, 2 or -1. A missing cookie, a null value or any other
	 * text, for example "1", gives 0, so login then sends a single password; " 2 " becomes 2 after
	 * trimming. The caller stores the result in the field of the same name.
	 */
	private int readPasswordCount() {
		int passwordCount = 0;
		
		SessionCookie sessionCookie = getCookie("pwcount");
		if (sessionCookie != null) {
			String countAsString = sessionCookie.getValue();
			
			if (countAsString != null) {
				countAsString = countAsString.trim();
				
				if (countAsString.equals("0")) {
					passwordCount = 0;
				} else if (countAsString.equals("2")) {
					passwordCount = 2;
				} else if (countAsString.equals("-1")) {
					passwordCount = -1;
				}
			}
		}
		
		return passwordCount;
	}
	
	/**
	 * Must be called on a fresh connection before connect or getOutputStream. Each call builds its
	 * own TLSv1.2 context: with verifyServer set, null trust managers select the platform
	 * defaults, otherwise args.trustManagers are used. Disabling redirects is what lets the steps
	 * read 302 codes and Location headers. If getInstance or init throws, the exception is logged
	 * and none of the three settings is applied.
	 */
	private void setBasicHeaders() {
		try {
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, args.verifyServer ? null : args.trustManagers, null);
			connection.setInstanceFollowRedirects(false);     
			connection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
			connection.setSSLSocketFactory(context.getSocketFactory());
		} catch (NoSuchAlgorithmException nsae) {
			Log.d("MDX-NSGAuthAsyncTask", "Ignoring exception in setBasicHeaders()", nsae);
		} catch (KeyManagementException kme) {
			Log.d("MDX-NSGAuthAsyncTask", "Ignoring exception in setBasicHeaders()", kme);
		}
	}
	
	/**
	 * True only when the header, after trimming, equals "true" ignoring case; an absent header or
	 * any other value means no OAuth.
	 */
	private boolean checkOAuthEnabled() {
		String OAuthHeaderValue = connection.getHeaderField("NSG_OAuthToken");
		boolean OAuthEnabled = false;
		
		Log.d("MDX-NSGAuthAsyncTask", "OAuthHeaderValue: " + OAuthHeaderValue);
		if (OAuthHeaderValue != null && OAuthHeaderValue.trim().equalsIgnoreCase("true")) {
			OAuthEnabled = true;
		} else {
			Log.d("MDX-NSGAuthAsyncTask", "Gateway server not configured with oAuth");
		}
		
		return OAuthEnabled;
	}
	
	/**
	 * Linear scan with a case-insensitive name match; returns null when no stored cookie has that
	 * name.
	 */
	protected SessionCookie getCookie(String name) {
		for (SessionCookie cookie: sessionCookies) {
			if (cookie.getName().equalsIgnoreCase(name)) return cookie;
		}
		
		return null;
	}
	
	protected HttpsURLConnection openConnection(String address) throws IOException {
		URL url = new URL(address);
		return (HttpsURLConnection) url.openConnection();
	}
	
	/**
	 * Encodes the form body as UTF-8, matching the encoding URLEncoder used for its values.
	 */
	protected BufferedWriter createWriter(OutputStream os) throws UnsupportedEncodingException  {
		return  new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	}
	
	// Repeats the login POST with placeholder credentials and the OAuth bearer token, if any.
	HttpsURLConnection retryLogin() throws IOException {
		// Assigns the connection field as well as returning it. Writing the body does not read the
		// response; the caller's getResponseCode does.
		connection = openConnection(args.url + "/cgi/login");
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		setBasicHeaders();
		StringBuilder sb = new StringBuilder();
		String username = URLEncoder.encode("dummy", "UTF-8");
		String password = URLEncoder.encode("dummy", "UTF-8");
		sb.append("login=").append(username).append("&").append("passwd=").append(password);
		
		if (args.oauthToken != null) {
			connection.setRequestProperty("Authorization", "Bearer " + new String(args.oauthToken));
		}
		
		OutputStream os = connection.getOutputStream();
		BufferedWriter writer = createWriter(os);
		writer.write(sb.toString());
		writer.flush();
		writer.close();
		os.close();
		
		return connection;
	}
	
	/**
	 * Validates args, then clears state from any earlier run and sets the default CookieHandler to
	 * null, so HttpURLConnection neither stores nor sends cookies itself; Set-Cookie headers reach
	 * only storeCookies and Cookie headers come only from setRequestProperty. An IOException from
	 * any step becomes ERROR_GATEWAY_UNREACHABLE, and any other exception becomes ERROR_GENERIC.
	 */
	@Override
	protected AuthResult2 doInBackground(Void... params) {
		skipLogin = false;
		
		if (args == null) return new AuthResult2(ResultCode.ERROR_NULL_ARGS, "Null auth args passed!");
		
		if (args.url == null) return new AuthResult2(ResultCode.ERROR_MISSING_GATEWAY_FQDN, "Login failed - server address not set");
		
		AuthResult2 result = null;
		
		try {
			sessionCookies.clear();
			previousCookieHandler = CookieHandler.getDefault();
			CookieHandler.setDefault(null);
			cookieHandlerReplaced = true;
			
			result = fetchSessionPage();			
			if (result.status != ResultCode.SUCCESS) return result;
			
			if (skipLogin == false) {
				result = login();
				if (result.status != ResultCode.SUCCESS) return result;
			}
			
			result = setClient();
			if (result.status != ResultCode.SUCCESS) return result;
			
			result = fetchConfig();
			return result;
			
		} catch (IOException ioException) {
			return new AuthResult2(ResultCode.ERROR_GATEWAY_UNREACHABLE, "Login failed - exception thrown: " + ioException.getMessage(), ioException);
		} catch (Exception ex) {
			return new AuthResult2(ResultCode.ERROR_GENERIC, "Login failed - exception thrown: " + ex.getMessage(), ex);
		}
	}
	
    /**
     * Runs on the main thread after a run that was not cancelled. The original cookie handler is
     * restored first; on success NSC_AAAC is handed to it as a synthetic Set-Cookie for the
     * gateway URI, so later connections through that handler carry the session. A failure there is
     * only logged and does not change the result.
     */
    @Override
    protected void onPostExecute(AuthResult2 result) {
    	Log.d("MDX-NSGAuthAsyncTask", "NSG Login result = " + result);
    	CookieHandler.setDefault(previousCookieHandler);
    	
    	if (result.status == ResultCode.SUCCESS) {
    		if (previousCookieHandler != null) {
				try {
    				Log.d("MDX-NSGAuthAsyncTask", "Setting AAAC Cookie in Cookie Handler");
    				ArrayList<String> cookieValues = new ArrayList<String>(Arrays.asList(new String[]{getCookie("NSC_AAAC").toString()}));
    				Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
    				headerMap.put("Set-Cookie", cookieValues);
    				previousCookieHandler.put(new URI(args.url), headerMap);
				} catch (URISyntaxException e) {
					Log.d("MDX-NSGAuthAsyncTask", "URISyntaxException while setting cookie in the cookiehandler");
				} catch (IOException e) {
					Log.d("MDX-NSGAuthAsyncTask", "IOException while setting cookie in the cookiehandler");
				}
    		}
    		// Success is reached only after login or the session page confirmed NSC_AAAC, so the
    		// cookie string, gateway URL and parsed config are copied into the result the listener
    		// receives.
    		result.sessionCookie = getCookie("NSC_AAAC").toString();
    		result.gatewayUrl = args.url;
    		result.vpnConfig = vpnConfig;
    	}
    	
    	if (listener != null) listener.onComplete(context, args, result);
    }
    
    /**
     * After cancel(), AsyncTask calls this instead of onPostExecute, so whatever doInBackground
     * returned is dropped and the listener receives a fresh ERROR_USER_CANCELLED result. The
     * handler is restored only when doInBackground had already replaced it.
     */
    @Override
    protected void onCancelled() {
    	if (cookieHandlerReplaced) CookieHandler.setDefault(previousCookieHandler);
    	
    	if (listener != null) listener.onComplete(context, args, new AuthResult2(ResultCode.ERROR_USER_CANCELLED, "User cancelled operation"));
    }
}
