package com.pelvaro.common.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Tells whether the user's language is written right to left.
 */
public class RtlUtil {

    private RtlUtil() {
    }

    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
