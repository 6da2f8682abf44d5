package com.pelvaro.sdk.config.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The app's current policies, kept in secure storage under "Policies". Storing a policy set tells
 * the policy listeners (MdxWorx.translatePolicyEvent) what changed: the first set of a process
 * with none stored goes out as an initial event with every value, later sets as one event per
 * changed policy.
 */
public class ConfigAPI
{
    private static final Logger logger = Logger.getLogger("ConfigAPI");

    public static final String KEY_POLICIES = "Policies";

    /**
     * The URIs the policy events carry: .../policies/initial/ for a full set, .../policies/&lt;name&gt;
     * for one change.
     */
    public static final String POLICY_EVENT_URI = "content://com.pelvaro.sdk.config/policies/";

    private static ConfigAPI instance;

    private Policies policies;
    private Map<String, String> stored;

    private ConfigAPI()
    {
    }

    public static synchronized ConfigAPI getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigAPI();
        }
        return instance;
    }

    /**
     * @return the current policies; an empty set when none were ever stored
     */
    public synchronized Policies getPolicies(Context context)
    {
        if (policies == null)
        {
            policies = new Policies();
            byte[] xml = SecureStorageAPI.getInstance().getByteArray(context, KEY_POLICIES, SecureStorageAPI.FLAG_NONE);
            if (xml != null && xml.length > 0)
            {
                policies.parse(new String(xml, StandardCharsets.UTF_8));
                stored = policies.getPoliciesHashMap();
            }
        }
        return policies;
    }

    /**
     * Makes the given set current, stores it and reports the changes.
     *
     * @return true when the set was stored
     */
    public boolean putPolicies(Context context, Policies newPolicies)
    {
        Map<String, String> previous;
        Map<String, String> current = newPolicies.getPoliciesHashMap();
        boolean saved;
        synchronized (this)
        {
            getPolicies(context);
            previous = stored;
            policies = newPolicies;
            stored = current;
            saved = SecureStorageAPI.getInstance().putByteArray(context, KEY_POLICIES, newPolicies.getPoliciesXml(), SecureStorageAPI.FLAG_NONE);
        }
        if (!saved)
        {
            logger.error("Failed to store policies");
        }
        notifyChanges(previous, current);
        return saved;
    }

    private static void notifyChanges(Map<String, String> previous, Map<String, String> current)
    {
        if (previous == null)
        {
            Bundle all = new Bundle();
            for (Map.Entry<String, String> policy : current.entrySet())
            {
                all.putString(policy.getKey(), policy.getValue());
            }
            Bundle event = new Bundle();
            event.putBundle("newValue", all);
            MdxWorx.translatePolicyEvent(Uri.parse(POLICY_EVENT_URI + "initial/"), event);
            return;
        }
        Set<String> names = new HashSet<>(previous.keySet());
        names.addAll(current.keySet());
        for (String name : names)
        {
            String oldValue = previous.get(name);
            String newValue = current.get(name);
            if (!Objects.equals(oldValue, newValue))
            {
                Bundle event = new Bundle();
                event.putString("name", name);
                event.putString("oldValue", oldValue);
                event.putString("newValue", newValue);
                MdxWorx.translatePolicyEvent(Uri.parse(POLICY_EVENT_URI + Uri.encode(name)), event);
            }
        }
    }
}
