/*
 * Checked exception carrying either a wrapped cause or a plain message.
 */
package com.pelvaro.sdk.featureflag.impl;

public class FeatureFlagException extends Exception {

    public FeatureFlagException(Exception e) {
        super(e);
    }

    public FeatureFlagException(String msg) {
        super(msg);
    }
}
