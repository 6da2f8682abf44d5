package com.pelvaro.sdk.appcore.implementation;

import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

/**
 * Class to dispatch the onSuccess or onFailure to the callback routine.
 *
 */
public class CallbackDispatcher {

    /**
     * Method to deliver either onSuccess or onFailure to the callback method.
     * @param handler if not null, the result is delivered through this handler; otherwise it is
     *                delivered in the calling thread
     * @param callback onSuccess or onFailure is called with the results of the MamSdkResults.
     * @param results contains information about the result of the API call
     */
    public static void dispatchResult(Handler handler, final MamSdkCallback callback, final MamSdkResults results) {
        // With a handler, the callback runs later on the handler's thread and this method returns
        // at once. Without one, the callback runs before this returns.
        if (handler != null) {
            handler.post(() -> CallbackDispatcher.deliverResult(results, callback));
        }
        else {
            if (results.mamSdkException == null) {
                callback.onSuccess(results);
            }
            else {
                callback.onFailure(results);
            }
        }
    }

    /**
     * The result counts as success exactly when mamSdkException is null, and only then is
     * onSuccess called.
     */
    private static void deliverResult(MamSdkResults results, final MamSdkCallback callback) {
        if (results.mamSdkException == null) {
            callback.onSuccess(results);
        }
        else {
            callback.onFailure(results);
        }
    }
}
