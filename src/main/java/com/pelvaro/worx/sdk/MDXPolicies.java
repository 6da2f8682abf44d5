package com.pelvaro.worx.sdk;

import android.content.Context;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * Lets the app listen for changes of a policy: each change reaches the messenger with
 * policyName, oldValue and newValue in the message's data.
 */
public class MDXPolicies
{
    private MDXPolicies()
    {
    }

    public static boolean setPolicyChangeMessenger(Context context, String policyName, Messenger messenger)
    {
        return MdxWorx.setPolicyChangeMessenger(policyName, messenger);
    }
}
