/*
 * Pairs a string map of properties with a Policies set and converts both to and from one JSON
 * object, the form ExtJsonObject.optListOfResources reads back.
 */
package com.pelvaro.sdk.apputils.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A resource (an app) published to the user: its properties (MamBundleID, MamAppID,
 * MamPublicKeyHash, ...) and its policies.
 */
public class Resource implements ExtJsonObject.IObjectWriter
{
    /**
     * Public and mutable, so callers may change properties directly; toJSONObject copies whatever
     * it holds at that moment.
     */
    public Map<String, String> properties = new HashMap<>();

    private Policies policies = new Policies();

    public Resource()
    {
    }

    /**
     * Reads the form that {@link #toJSONObject} writes: {"properties":{...},"policies":"xml"}.
     */
    public Resource(JSONObject json)
    {
        JSONObject props = json.optJSONObject("properties");
        if (props != null)
        {
            for (Iterator<String> keys = props.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                // optString turns non-string values into their text, so a number 3 is kept as "3".
                properties.put(key, props.optString(key));
            }
        }
        // A missing policies entry gives null, which parse ignores, leaving the policy set empty.
        policies.parse(json.optString("policies", null));
    }

    public Policies getPolicies()
    {
        return policies;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("properties", new JSONObject(properties));
        json.put("policies", new String(policies.getPoliciesXml(), java.nio.charset.StandardCharsets.UTF_8));
        return json;
    }
}
