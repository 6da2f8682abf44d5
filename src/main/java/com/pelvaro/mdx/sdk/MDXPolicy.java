package com.pelvaro.mdx.sdk;

import android.content.Context;

import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * Reads the app's managed (MDX) policies.
 */
public class MDXPolicy
{
    private final Context context;

    public MDXPolicy(Context context)
    {
        this.context = context;
    }

    /**
     * @return the value, or null when the policy is not set
     */
    public String getString(String name)
    {
        return MdxWorx.getPolicyValue(context, name);
    }

    /**
     * @return true only for the value "true" (any case)
     */
    public boolean getBoolean(String name)
    {
        return Boolean.parseBoolean(getString(name));
    }

    /**
     * @return the value as a number, or 0 when it is not set or no number
     */
    public int getInt(String name)
    {
        try
        {
            return Integer.parseInt(getString(name).trim());
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }
}
