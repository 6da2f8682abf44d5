package com.pelvaro.mdx.lib;

import android.content.Context;

import com.pelvaro.sdk.apputils.api.SignatureUtils;

/**
 * Checks on the Intune company portal.
 */
public final class IntuneUtils {

    public static final String COMPANY_PORTAL_PACKAGE = "com.microsoft.windowsintune.companyportal";

    private IntuneUtils() {
    }

    /**
     * @return true when the installed company portal is signed by a signer the SDK knows
     */
    public static boolean checkSignatures(Context context) {
        return SignatureUtils.verifySignatureMatches(context, COMPANY_PORTAL_PACKAGE, 0);
    }
}
