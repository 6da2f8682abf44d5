package com.pelvaro.mdx.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

/**
 * Looks into the intents the app starts: the features they would reach, and their log.
 */
class IntentInspector {

    private static final String TAG = "MDX-IntentInspector";

    /**
     * Adds to blockedFeatures each feature (Camera, Microphone, Sms) that the policies block and
     * that the intent, or an intent it carries, would reach.
     */
    static void inspect(Intent intent, List<String> blockedFeatures) {
        CtxAppChooser.blockRestrictedIntent(intent, blockedFeatures);
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target != null) {
            inspect(target, blockedFeatures);
        }
        Parcelable[] initialIntents = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (initialIntents != null) {
            for (Parcelable initialIntent : initialIntents) {
                if (initialIntent instanceof Intent) {
                    inspect((Intent) initialIntent, blockedFeatures);
                }
            }
        }
    }

    /**
     * @return true for a pick or get-content of images or videos
     */
    static boolean isGalleryIntent(Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_PICK.equals(action) && !Intent.ACTION_GET_CONTENT.equals(action)) {
            return false;
        }
        String type = intent.getType();
        String data = intent.getDataString();
        return (type != null && (type.startsWith("image/") || type.startsWith("video/")))
                || (data != null && data.startsWith("content://media/"));
    }

    static void log(int priority, String message, Intent intent) {
        Log.println(priority, TAG, message + ": " + intent);
    }

    static void logIntentDetails(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.d(TAG, "action " + intent.getAction() + ", type " + intent.getType() + ", data " + intent.getData()
                + ", extras " + (extras != null ? extras.keySet() : "none"));
    }
}
