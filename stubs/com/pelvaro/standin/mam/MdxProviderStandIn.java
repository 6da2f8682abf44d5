/*
 * Stand-in for the management companion app's MDX provider (authority
 * com.pelvaro.work.MDXProvider). It answers the paths and columns that SecureHubProvider reads,
 * from ManagementAppSettings:
 *   appRefresh         AppInfoBundle: Base64 parcel of the app's bundle (Policies XML,
 *                      ClientProperties, AppState, SubscriptionState, appResourceId, ServerType)
 *   accountInfo        AccountType, AccountAuthType
 *   getUsername        userName
 *   staTicket          STATicket
 *   mdmPoliciesXML     PoliciesXML
 *   ueVaultStatus      VaultStatus
 *   isPinningRequired  pinningRequired
 *   getPinnedPublicKeys pinnedPublicKey, host
 *   getAGFQDN          AG_FQDN: Base64 parcel of a bundle with AG_FQDN_LIST
 *   getAGCert          cert: parcel of a bundle with the gateway certificates the user accepted,
 *                      userAcceptedCertKeyStore (PKCS12 bytes) and userAcceptedCertKeyStorePassword
 *   getTransLatedUrl   translatedtoken: Base64 parcel of a bundle with translatedurl, User-Agent
 *   command/15         column 0: Base64 parcel of the settings bundle
 * Settings keys: policies and mdmPolicies (objects of name to value), clientProperties, userName,
 * accountType, accountAuthType, staTicket, appResourceId, appState, subscriptionState,
 * serverType, vaultStatus, pinningRequired, pinnedPublicKeys (host to Base64 public key), agFqdn
 * (array of host or host:port), gatewayUserAgent, userAcceptedCertKeyStore (Base64 PKCS12),
 * userAcceptedCertKeyStorePassword, settingsBundle (object).
 */
package com.pelvaro.standin.mam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MdxProviderStandIn extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        JSONObject settings = ManagementAppSettings.read(getContext());
        if (settings == null)
        {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        String path = segments.isEmpty() ? "" : segments.get(0);
        switch (path)
        {
            case "appRefresh":
                return row("AppInfoBundle", encode(appInfo(settings), Base64.DEFAULT));
            case "accountInfo":
            {
                MatrixCursor cursor = new MatrixCursor(new String[]{"AccountType", "AccountAuthType"});
                cursor.addRow(new Object[]{settings.optString("accountType", "MDX"), settings.optString("accountAuthType", "Unknown")});
                return cursor;
            }
            case "getUsername":
                return row("userName", settings.optString("userName", null));
            case "staTicket":
                return settings.has("staTicket") ? row("STATicket", settings.optString("staTicket")) : new MatrixCursor(new String[]{"STATicket"});
            case "mdmPoliciesXML":
                return row("PoliciesXML", policiesXml(settings.optJSONObject("mdmPolicies")));
            case "ueVaultStatus":
                return row("VaultStatus", settings.optInt("vaultStatus", 2));
            case "isPinningRequired":
                return row("pinningRequired", String.valueOf(settings.optBoolean("pinningRequired")));
            case "getPinnedPublicKeys":
            {
                MatrixCursor cursor = new MatrixCursor(new String[]{"pinnedPublicKey", "host"});
                JSONObject pins = settings.optJSONObject("pinnedPublicKeys");
                if (pins != null)
                {
                    for (Iterator<String> hosts = pins.keys(); hosts.hasNext(); )
                    {
                        String host = hosts.next();
                        cursor.addRow(new Object[]{pins.optString(host), host});
                    }
                }
                return cursor;
            }
            case "getAGFQDN":
            {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("AG_FQDN_LIST", strings(settings.optJSONArray("agFqdn")));
                return row("AG_FQDN", encode(bundle, Base64.NO_WRAP));
            }
            case "getAGCert":
            {
                if (!settings.has("userAcceptedCertKeyStore"))
                {
                    return new MatrixCursor(new String[]{"cert"});
                }
                Bundle bundle = new Bundle();
                bundle.putByteArray("userAcceptedCertKeyStore", Base64.decode(settings.optString("userAcceptedCertKeyStore"), Base64.DEFAULT));
                bundle.putString("userAcceptedCertKeyStorePassword", settings.optString("userAcceptedCertKeyStorePassword", null));
                return row("cert", marshall(bundle));
            }
            case "getTransLatedUrl":
            {
                JSONArray gateways = settings.optJSONArray("agFqdn");
                if (gateways == null || gateways.length() == 0)
                {
                    return new MatrixCursor(new String[]{"translatedtoken"});
                }
                Bundle bundle = new Bundle();
                bundle.putString("translatedurl", "https://" + gateways.optString(0) + uri.getQueryParameter("urltorewrite"));
                bundle.putString("User-Agent", settings.optString("gatewayUserAgent", null));
                return row("translatedtoken", encode(bundle, Base64.NO_WRAP));
            }
            case "command":
                if (segments.size() > 1 && "15".equals(segments.get(1)))
                {
                    return row("settings", encode(toBundle(settings.optJSONObject("settingsBundle")), Base64.NO_PADDING));
                }
                return null;
            default:
                return null;
        }
    }

    private static Bundle appInfo(JSONObject settings)
    {
        Bundle bundle = new Bundle();
        String policies = policiesXml(settings.optJSONObject("policies"));
        if (policies != null)
        {
            bundle.putString("Policies", policies);
        }
        bundle.putBundle("ClientProperties", toBundle(settings.optJSONObject("clientProperties")));
        bundle.putSerializable("AppState", MAMAppInfo.AppState.valueOf(settings.optString("appState", "Enable")));
        bundle.putSerializable("SubscriptionState", MAMAppInfo.SubscriptionState.valueOf(settings.optString("subscriptionState", "SUBSCRIBED")));
        if (settings.has("appResourceId"))
        {
            bundle.putString("appResourceId", settings.optString("appResourceId"));
        }
        if (settings.has("serverType"))
        {
            bundle.putString("ServerType", settings.optString("serverType"));
        }
        return bundle;
    }

    /**
     * Policies in the form com.pelvaro.sdk.apputils.model.Policies reads:
     * &lt;policies&gt;&lt;policy name="..."&gt;value&lt;/policy&gt;...&lt;/policies&gt;
     */
    private static String policiesXml(JSONObject policies)
    {
        if (policies == null)
        {
            return null;
        }
        StringWriter out = new StringWriter();
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out);
            serializer.startTag(null, "policies");
            for (Iterator<String> names = policies.keys(); names.hasNext(); )
            {
                String name = names.next();
                serializer.startTag(null, "policy");
                serializer.attribute(null, "name", name);
                serializer.text(policies.optString(name));
                serializer.endTag(null, "policy");
            }
            serializer.endTag(null, "policies");
            serializer.endDocument();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static Bundle toBundle(JSONObject json)
    {
        Bundle bundle = new Bundle();
        if (json != null)
        {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                bundle.putString(key, json.optString(key));
            }
        }
        return bundle;
    }

    private static ArrayList<String> strings(JSONArray array)
    {
        ArrayList<String> list = new ArrayList<>();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    private static byte[] marshall(Bundle bundle)
    {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    private static String encode(Bundle bundle, int flags)
    {
        return Base64.encodeToString(marshall(bundle), flags);
    }

    private static MatrixCursor row(String column, Object value)
    {
        MatrixCursor cursor = new MatrixCursor(new String[]{column});
        if (value != null && !(value instanceof String && TextUtils.isEmpty((String) value)))
        {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
