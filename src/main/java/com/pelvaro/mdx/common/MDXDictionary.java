package com.pelvaro.mdx.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * A named dictionary of values that the management side keeps for the app (the user dictionary
 * "MDXUserDictionary" among them). The SDK builds these by reflection through the public
 * constructor and reads the public fields.
 */
public class MDXDictionary
{
    public String name;
    public Bundle bundle;
    public long sequence;

    public MDXDictionary(String name, Bundle bundle, long sequence)
    {
        this.name = name;
        this.bundle = bundle;
        this.sequence = sequence;
    }

    /**
     * @return the dictionary, or null when there is none of that name
     */
    public static MDXDictionary find(Context context, String name)
    {
        Object dictionary = MdxWorx.readDictionary(context, name);
        return dictionary instanceof MDXDictionary ? (MDXDictionary) dictionary : null;
    }

    /**
     * Changes to the named dictionary reach the messenger with what = the SecureStorageAPI event
     * (created, changed, deleted).
     */
    public static boolean startNotification(Context context, String name, Messenger messenger)
    {
        return MdxWorx.startNotifyDictionary(context, name, messenger);
    }
}
