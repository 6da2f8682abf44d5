package com.pelvaro.worx.sdk;

import android.content.Context;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.MdxWorx;

/**
 * The app-level SDK calls: managed or not, and the generated device and customer ids.
 */
public class MDXApplication
{
    private MDXApplication()
    {
    }

    public static boolean isManaged(Context context)
    {
        MamSdk.getInstance(context, null);
        return MdxWorx.isManaged();
    }

    public static String getGeneratedDeviceId(Context context)
    {
        return MdxWorx.getGeneratedDeviceId(context);
    }

    public static String getGeneratedCustomerId(Context context)
    {
        return MdxWorx.getGeneratedCustomerId();
    }
}
