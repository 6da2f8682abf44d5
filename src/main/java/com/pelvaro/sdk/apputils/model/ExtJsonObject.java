/*
 * Extends org.json's JSONObject so an Android Bundle can be stored as a nested JSON object and
 * read back, and so an array of stored resource objects can be turned into Resource instances.
 * putBundle converts through bundleToJson and optBundle back through jsonToBundle; the two are not
 * exact inverses, since some value types are dropped or change type on the way. IObjectWriter and
 * IObjectCreator are the pair of contracts for turning an object into JSON and making it back from
 * stored bytes.
 */
package com.pelvaro.sdk.apputils.model;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSONObject that also holds Bundles (as nested objects) and lists of Resources.
 */
public class ExtJsonObject extends JSONObject
{
    /**
     * Writes an object as JSON, for storage.
     */
    public interface IObjectWriter
    {
        JSONObject toJSONObject() throws JSONException, IOException;
    }

    /**
     * Makes an object back from the bytes an IObjectWriter's JSON was stored as.
     */
    public interface IObjectCreator<T>
    {
        T create(byte[] bytes) throws IOException, JSONException;
    }

    public ExtJsonObject()
    {
        super();
    }

    public ExtJsonObject(String json) throws JSONException
    {
        super(json);
    }

    /**
     * Strings, booleans, numbers, string lists and nested Bundles are kept; other values are left
     * out.
     */
    public ExtJsonObject putBundle(String name, Bundle bundle) throws JSONException
    {
        // A null bundle passes null to put, which in org.json removes any value already under the
        // name rather than storing one.
        put(name, bundle == null ? null : bundleToJson(bundle));
        return this;
    }

    /**
     * @return the Bundle stored under the name, or null
     */
    public Bundle optBundle(String name)
    {
        JSONObject json = optJSONObject(name);
        // A missing name or a value that is not a JSON object gives null, not an empty Bundle.
        return json == null ? null : jsonToBundle(json);
    }

    /**
     * @return the Resources of the JSON array under the tag, or null when there is none
     */
    public List<Resource> optListOfResources(String tag)
    {
        JSONArray array = optJSONArray(tag);
        if (array == null)
        {
            return null;
        }
        // An empty array gives an empty list, not null; elements that are not JSON objects are
        // skipped, so the list can be shorter than the array.
        List<Resource> resources = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject item = array.optJSONObject(i);
            if (item != null)
            {
                resources.add(new Resource(item));
            }
        }
        return resources;
    }

    private static JSONObject bundleToJson(Bundle bundle) throws JSONException
    {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet())
        {
            // Types not listed below, such as Float, Short, int arrays or Parcelables, match no
            // branch and the key is left out.
            Object value = bundle.get(key);
            if (value instanceof Bundle)
            {
                json.put(key, bundleToJson((Bundle) value));
            }
            else if (value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Double)
            {
                json.put(key, value);
            }
            else if (value instanceof String[])
            {
                json.put(key, new JSONArray(java.util.Arrays.asList((String[]) value)));
            }
            else if (value instanceof List)
            {
                // Elements of a List are put as they are; a String array comes back from
                // jsonToBundle as an ArrayList of String, not as an array.
                json.put(key, new JSONArray((List<?>) value));
            }
        }
        return json;
    }

    private static Bundle jsonToBundle(JSONObject json)
    {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject)
            {
                bundle.putBundle(key, jsonToBundle((JSONObject) value));
            }
            else if (value instanceof String)
            {
                bundle.putString(key, (String) value);
            }
            else if (value instanceof Boolean)
            {
                bundle.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Integer)
            {
                // Numbers parsed from JSON text come back as Integer when they fit, so a Long of 5
                // that was stored, written out and parsed again is restored with putInt.
                bundle.putInt(key, (Integer) value);
            }
            else if (value instanceof Long)
            {
                bundle.putLong(key, (Long) value);
            }
            else if (value instanceof Number)
            {
                bundle.putDouble(key, ((Number) value).doubleValue());
            }
            else if (value instanceof JSONArray)
            {
                JSONArray array = (JSONArray) value;
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    // Every element is turned into text, so a true becomes "true" and a nested
                    // object its JSON text, and the list holds only strings.
                    list.add(array.optString(i));
                }
                bundle.putStringArrayList(key, list);
            }
        }
        return bundle;
    }
}
