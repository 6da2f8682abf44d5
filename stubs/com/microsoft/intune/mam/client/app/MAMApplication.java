/*
 * Stand-in for the Intune MAM SDK (com.microsoft.intune.mam), which is not served here.
 */
package com.microsoft.intune.mam.client.app;

import android.app.Application;

/**
 * A plain base over the framework's Application: onCreate calls onMAMCreate, which subclasses
 * override and whose default calls the framework's onCreate.
 */
public class MAMApplication extends Application {

    @Override
    public void onCreate() {
        onMAMCreate();
    }

    public void onMAMCreate() {
        super.onCreate();
    }

    /** The key the app hands to the SDK's ADAL token cache; none by default. */
    public byte[] getADALSecretKey() {
        return null;
    }
}
