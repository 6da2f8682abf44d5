/*
 * Holds process-wide static state for one local proxy: its port and the key name it was started
 * with. startServer is synchronized and builds a proxy only while sPort is -1, so repeated calls
 * do nothing until setPort(-1) resets it.
 */
package com.pelvaro.media.server;

import android.content.Context;

import com.pelvaro.Log;

public class Helper {
    private static int sPort = -1;
    private static String sId = null;
    private static HttpProxy sHttpsProxy = null;
    private static String TAG = "com.pelvaro.media.server.Helper";

    synchronized public static void startServer(Context context, String certKeyName) throws Exception {
        if (sPort == -1) {
            if (sHttpsProxy != null) {
                sHttpsProxy.close();
            }
            sHttpsProxy = new HttpProxy(context, certKeyName);
            new Thread(sHttpsProxy).start();
            sPort = sHttpsProxy.getPort();
            sId = certKeyName;
            Log.v(TAG, "Server started:Port in helper: " + sPort);
        }
    }

    public static int getPort() {
        return sPort;
    }

    public static void setPort(int port) {
        sPort = port;
    }

    public static String getId() {
        return sId;
    }


    public static TunnelRules getInternalUrlConfig(Context context) {
        TunnelRules instance = TunnelRules.getInstance(context);
        // Returns as soon as the TunnelRules thread starts, before its run has finished.
        new Thread(instance).start();
        return instance;
    }

}
