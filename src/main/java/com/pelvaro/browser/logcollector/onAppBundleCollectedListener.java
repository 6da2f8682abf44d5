/*
 * Callback contract that receives the zipped bundle file once it has been generated.
 */
package com.pelvaro.browser.logcollector;

import java.io.File;

public interface onAppBundleCollectedListener {
    void onAppBundleGenerated(File zippedBundleFile);
}
