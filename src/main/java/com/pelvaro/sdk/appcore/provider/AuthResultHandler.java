/*
 * Turns a message carrying an authentication outcome into a callback on the main thread. An arg1
 * of -1 counts as success: the shared client state is refreshed from the message's data bundle and
 * the current policies go to onSuccess. Any other arg1 goes to onFailure, with the exception
 * attached when obj holds one.
 */
package com.pelvaro.sdk.appcore.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.logging.api.Logger;

public class AuthResultHandler extends Handler
{
    private static final Logger logger = Logger.getLogger("MamClientAuthHandler");
    private final MamSdkCallback callback;

    public AuthResultHandler(MamSdkCallback callback) {
        // Bound to the main looper, so handleMessage and both callbacks run on the UI thread
        // whichever thread posts the message.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        MamSdkResults results = new MamSdkResults();
        logger.info("Got message what=" + message.what + ", arg1="
                + message.arg1 + ", obj=" + message.obj);
        if (message.arg1 == -1) // Authentication success:
        {
            SecureHubMamClient.getInstance().updateFromBundle(message.getData());
            results.policies = SecureHubMamClient.getPolicies();
            callback.onSuccess(results);

        } else // Authentication failed:
        {
            // Any other kind of obj, including null, is dropped, and the failure result then
            // carries no exception.
            if (message.obj instanceof MamSdkException) {
                results.mamSdkException = (MamSdkException) message.obj;
            }
            callback.onFailure(results);
        }
    }
}
