package com.pelvaro.secureappscommon;

/**
 * Generated data binding property ids.
 */
public class BR {
    public static final int _all = 0;

    public static final int ratingViewModel = 1;

}
