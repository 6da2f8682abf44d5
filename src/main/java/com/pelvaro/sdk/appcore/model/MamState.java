/*
 * Records which management client runs the app, the CEM server FQDN and the resource list, and
 * moves them to and from secure storage as JSON. save writes the output of toJSONObject, and load
 * parses it back through JSON_TYPE. The fields are public, so callers set them and then call save.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Which client manages the app, kept in secure storage under "MamState" so the next start picks
 * the same one. Its resource list is what SecureStorageProvider checks published apps against.
 */
public class MamState implements ExtJsonObject.IObjectWriter {
    public static final String KEY_MAM_STATE = "MamState";

    public enum MAMClientType {
        SECURE_HUB, INTUNE, MAM_SERVICES, UNKNOWN
    }

    public MAMClientType mamClientType = MAMClientType.UNKNOWN;
    public String cemServerFQDN;
    public List<Resource> resourceList = new ArrayList<>();

    /**
     * Missing keys leave the defaults: type UNKNOWN, FQDN null and an empty resource list.
     */
    public static final ExtJsonObject.IObjectCreator<MamState> JSON_TYPE = bytes -> {
        ExtJsonObject json = new ExtJsonObject(new String(bytes));
        MamState state = new MamState();
        try {
            state.mamClientType = MAMClientType.valueOf(json.optString("mamClientType", MAMClientType.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            state.mamClientType = MAMClientType.UNKNOWN;
        }
        state.cemServerFQDN = json.optString("cemServerFQDN", null);
        List<Resource> resources = json.optListOfResources("resourceList");
        // Only a non-null list replaces the initial empty one, so resourceList is never null after
        // loading.
        if (resources != null) {
            state.resourceList = resources;
        }
        return state;
    };

    /**
     * @return the stored state, or null when none was saved
     */
    public static MamState load(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, JSON_TYPE, KEY_MAM_STATE, SecureStorageAPI.FLAG_NONE);
    }

    public boolean save(Context context) {
        return SecureStorageAPI.getInstance().putJsonObject(context, KEY_MAM_STATE, this, SecureStorageAPI.FLAG_NONE);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mamClientType", mamClientType.name());
        // When the FQDN is null, JSONObject.put removes the key, and JSON_TYPE reads it back as
        // null.
        json.put("cemServerFQDN", cemServerFQDN);
        JSONArray resources = new JSONArray();
        for (Resource resource : resourceList) {
            resources.put(resource.toJSONObject());
        }
        json.put("resourceList", resources);
        return json;
    }
}
