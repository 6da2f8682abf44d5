/*
 * First registers the callback on the WorxView instance for this context and then starts the
 * server; an exception from startServer is printed and not rethrown.
 */
package com.pelvaro.media;

import android.content.Context;

import com.pelvaro.media.server.Helper;
import com.pelvaro.media.server.WorxView;

public class WorxViewInitializer {

    public static void initialize(Context appContext, WorxView.WorxViewCallback wVB) {
        // Starts the mediaServer
        WorxView.getInstance(appContext).setWorxViewCallback(wVB);
        try {
            Helper.startServer(appContext, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
