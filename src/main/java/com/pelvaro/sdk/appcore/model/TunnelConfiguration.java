/*
 * Holds the fields that every tunnel configuration shares and moves them to and from JSON.
 * toJSONObject writes them and subclasses call readJSONObject to restore them, while each kind
 * supplies its own resetConfig and refreshTunnelConfiguration. getSplitTunnelRules turns the
 * network-access value and the domain lists into a SplitTunnelRules, and getAgAddress picks the
 * address to connect to. Some fields have setters, and the rest are filled only by a subclass or
 * by reading JSON.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What the micro-VPN needs to reach the gateway: its address, the session cookie, the user
 * agent, the split-tunnel domains, pinned keys and accepted certificates. Each management client
 * has its own kind; {@link #getInstance} gives the current client's.
 */
public abstract class TunnelConfiguration implements ExtJsonObject.IObjectWriter {
    /**
     * GatewayAuthenticator stores the CEM configuration under this secure-storage key.
     */
    public static final String KEY_TUNNEL_CONFIGURATION = "TunnelConfiguration";

    /**
     * The client property that names the VPN SDK mode.
     */
    public static final String KEY_VPN_SDK_MODE = "VpnSdkMode";

    public PolicyHelper.MamSdkMvpnNetworkAccess mvpnNetworkAccess = PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessUnrestricted;

    protected String url;
    protected String agHost;
    protected String cookie;
    protected String userAgent;
    protected boolean cookieExpired;
    protected boolean debugEnabled;
    protected boolean fipsMode;
    protected VpnSdkMode vpnSdkMode = VpnSdkMode.ANDROID_NATIVE;
    /**
     * The include list starts empty, and readJSONObject always leaves it non-null. The exclude
     * list may be null, which SplitTunnelRules treats as empty.
     */
    protected List<String> tunnelIncludeDomainList = new ArrayList<>();
    protected List<String> tunnelExcludeDomainList;
    /**
     * Null means there are no pins, and SecureHubTunnelConfiguration sets null rather than an
     * empty map.
     */
    protected HashMap<String, ArrayList<String>> pinnedPublicKeys;
    protected byte[] userAcceptedCertKeyStore;
    protected char[] userAcceptedCertKeyStorePassword;

    /**
     * Goes through MamSdk to the current client's IMamClient.getTunnelConfiguration, so the
     * concrete kind depends on the management mode.
     */
    public static TunnelConfiguration getInstance(Context context) {
        return MamSdk.getInstance(context, null).getTunnelConfiguration(context);
    }

    /**
     * @return the mode the client property names, or ANDROID_NATIVE when it names none
     */
    public VpnSdkMode getVpnSdkModeFromProperties(Map<String, String> properties) {
        // Matching ignores case, so {"VpnSdkMode": "apache_http"} gives APACHE_HTTP. Null
        // properties or a missing key leave mode null, which equalsIgnoreCase never matches, so
        // the result is ANDROID_NATIVE.
        String mode = properties == null ? null : properties.get(KEY_VPN_SDK_MODE);
        for (VpnSdkMode value : VpnSdkMode.values()) {
            if (value.name().equalsIgnoreCase(mode)) {
                return value;
            }
        }
        return VpnSdkMode.ANDROID_NATIVE;
    }

    public abstract void resetConfig();

    public abstract TunnelConfiguration refreshTunnelConfiguration(Context context);

    /**
     * SecureHubTunnelConfiguration overrides this to return true.
     */
    public boolean isSecureHubTunnelConfig() {
        return false;
    }

    /**
     * @return null when network access is unrestricted (nothing is tunnelled), else the rules of
     *         the include and exclude lists
     */
    public SplitTunnelRules getSplitTunnelRules() {
        // Only TunneledWebSSO yields rules, and with the default Unrestricted, callers get null.
        if (mvpnNetworkAccess != PolicyHelper.MamSdkMvpnNetworkAccess.MvpnNetworkAccessTunneledWebSSO) {
            return null;
        }
        return new SplitTunnelRules(tunnelIncludeDomainList, tunnelExcludeDomainList);
    }

    public String getUrl() {
        return url;
    }

    public String getAgHost() {
        return agHost;
    }

    /**
     * @return the gateway address the tunnel connects to
     */
    public String getAgAddress() {
        return agHost == null ? url : "https://" + agHost;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isCookieExpired() {
        return cookieExpired;
    }

    public void setCookieExpired(boolean cookieExpired) {
        this.cookieExpired = cookieExpired;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isFipsMode() {
        return fipsMode;
    }

    public VpnSdkMode getVpnSdkMode() {
        return vpnSdkMode;
    }

    public void setVpnSdkMode(VpnSdkMode vpnSdkMode) {
        this.vpnSdkMode = vpnSdkMode;
    }

    public List<String> getTunnelExcludeDomainList() {
        return tunnelExcludeDomainList;
    }

    public void setTunnelExcludeDomainList(List<String> tunnelExcludeDomainList) {
        this.tunnelExcludeDomainList = tunnelExcludeDomainList;
    }

    public HashMap<String, ArrayList<String>> getPinnedPublicKeys() {
        return pinnedPublicKeys;
    }

    public byte[] getUserAcceptedCertKeyStore() {
        return userAcceptedCertKeyStore;
    }

    public char[] getUserAcceptedCertKeyStorePassword() {
        return userAcceptedCertKeyStorePassword;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put drops null values such as url or cookie, and the optString defaults in
        // readJSONObject read them back as null.
        json.put("mvpnNetworkAccess", mvpnNetworkAccess.name());
        json.put("url", url);
        json.put("agHost", agHost);
        json.put("cookie", cookie);
        json.put("userAgent", userAgent);
        json.put("cookieExpired", cookieExpired);
        json.put("debugEnabled", debugEnabled);
        json.put("fipsMode", fipsMode);
        json.put("vpnSdkMode", vpnSdkMode.name());
        // The include list is always written and the exclude list only when it is non-null. So a
        // null exclude list is still null after a reload, and an empty one is still empty.
        json.put("tunnelIncludeDomainList", new JSONArray(tunnelIncludeDomainList));
        if (tunnelExcludeDomainList != null) {
            json.put("tunnelExcludeDomainList", new JSONArray(tunnelExcludeDomainList));
        }
        if (pinnedPublicKeys != null) {
            JSONObject pins = new JSONObject();
            for (Map.Entry<String, ArrayList<String>> pin : pinnedPublicKeys.entrySet()) {
                pins.put(pin.getKey(), new JSONArray(pin.getValue()));
            }
            json.put("pinnedPublicKeys", pins);
        }
        // The key store and its password are written only together. NO_WRAP keeps the Base64 on
        // one line and is the same flag readJSONObject decodes with.
        if (userAcceptedCertKeyStore != null && userAcceptedCertKeyStorePassword != null) {
            json.put("userAcceptedCertKeyStore", Base64.encodeToString(userAcceptedCertKeyStore, Base64.NO_WRAP));
            json.put("userAcceptedCertKeyStorePassword", new String(userAcceptedCertKeyStorePassword));
        }
        return json;
    }

    /**
     * Reads back what {@link #toJSONObject} wrote.
     */
    protected void readJSONObject(JSONObject json) {
        // A missing key gives an empty string, which fromPolicyValue turns into Unrestricted.
        mvpnNetworkAccess = PolicyHelper.MamSdkMvpnNetworkAccess.fromPolicyValue(json.optString("mvpnNetworkAccess"));
        url = json.optString("url", null);
        agHost = json.optString("agHost", null);
        cookie = json.optString("cookie", null);
        userAgent = json.optString("userAgent", null);
        cookieExpired = json.optBoolean("cookieExpired");
        debugEnabled = json.optBoolean("debugEnabled");
        fipsMode = json.optBoolean("fipsMode");
        // A missing key reads as ANDROID_NATIVE.
        vpnSdkMode = VpnSdkMode.valueOf(json.optString("vpnSdkMode", VpnSdkMode.ANDROID_NATIVE.name()));
        tunnelIncludeDomainList = toList(json.optJSONArray("tunnelIncludeDomainList"));
        JSONArray excluded = json.optJSONArray("tunnelExcludeDomainList");
        tunnelExcludeDomainList = excluded == null ? null : toList(excluded);
        JSONObject pins = json.optJSONObject("pinnedPublicKeys");
        if (pins != null) {
            pinnedPublicKeys = new HashMap<>();
            for (Iterator<String> hosts = pins.keys(); hosts.hasNext(); ) {
                String host = hosts.next();
                // Each JSON key maps to its own array. toList returns a LinkedList, so the result
                // is copied into the ArrayList that the field's type needs, and a missing array
                // becomes an empty list.
                pinnedPublicKeys.put(host, new ArrayList<>(toList(pins.optJSONArray(host))));
            }
        }
        String keyStore = json.optString("userAcceptedCertKeyStore", null);
        // The password is read whenever a key store is present. If its key is missing, optString
        // gives "" and the password becomes an empty char array.
        if (keyStore != null) {
            userAcceptedCertKeyStore = Base64.decode(keyStore, Base64.NO_WRAP);
            userAcceptedCertKeyStorePassword = json.optString("userAcceptedCertKeyStorePassword").toCharArray();
        }
    }

    /**
     * A null array yields an empty list, never null, and optString converts items that are not
     * strings.
     */
    private static List<String> toList(JSONArray array) {
        List<String> list = new LinkedList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
