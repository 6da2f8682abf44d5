package com.pelvaro.sdk.appcore.implementation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import citrixSuper.android.app.Activity;

import com.pelvaro.sdk.appcore.client.CemMamClient;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.provider.SecureHubMamClient;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Activity that runs the authentication flows in the hosting application's process and
 * reports their results back through a reply Messenger.
 */
public class MamClientAuthActivity extends Activity {

    private static final Logger logger = Logger.getLogger("MamClientAuthActivity");

    /**
     * Set from the "MVPNMessenger" extra by onAuthSdkAuth or onSecureHubAuth and used by
     * handleResult to reply. The STA ticket action never sets it.
     */
    @VisibleForTesting
    Messenger replyMessenger;

    /**
     * Starts an activity to retrieve the CEM sta ticket
     * @param parentActivity activity to start MamClientAuthActivity
     * @param requestCode request code for the started activity
     * @param staTicket the STA ticket passed to the activity
     * @return true if authentication activity is started successfully
     */
    public static boolean startActivityForCemStaTicket(android.app.Activity parentActivity, int requestCode, String staTicket) {
        logger.enter("startActivityForCemStaTicket");
        boolean result = false;
        // Nothing is started while the app is in the background, and the caller gets false.
        if (AppUtils.isAppInForeground()) {
            Intent i = citrix.android.content.Intent.createObject(parentActivity, MamClientAuthActivity.class);
            citrix.android.content.Intent.setAction(i, "com.pelvaro.sdk.intent.actionSTATicket");
            citrix.android.content.Intent.putExtra(i, "STATicket", staTicket);
            // The result goes back to parentActivity's onActivityResult under requestCode, not
            // through a messenger.
            citrix.android.app.Activity.startActivityForResult(parentActivity, i, requestCode);
            result = true;
        }
        logger.exit("startActivityForCemStaTicket");
        return result;
    }

    /**
     * Starts an activity for Auth SDK authentication
     * @param context context for starting activity
     * @param replyMessenger messenger to receive reply message from Activity
     * @return true if the activity is started
     */
    public static boolean startActivityForAuthSdk(Context context, Messenger replyMessenger) {
        logger.enter("startActivityForAuthSdk");
        boolean result = false;
        if (AppUtils.isAppInForeground()) {
            Intent i = citrix.android.content.Intent.createObject(context, MamClientAuthActivity.class);
            // A non-Activity context has no task for the new activity to join, so Android requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof android.app.Activity)) {
                citrix.android.content.Intent.setFlags(i, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            citrix.android.content.Intent.setAction(i, "com.pelvaro.sdk.intent.actionAuthSdkAuth");
            // This key must match the one read back in onAuthSdkAuth and onSecureHubAuth.
            citrix.android.content.Intent.putExtra(i, "MVPNMessenger", replyMessenger);
            citrix.android.content.Context.startActivity(context, i);
            result = true;
        }
        logger.exit("startActivityForAuthSdk");
        return result;
    }

    /**
     * Starts an activity to authenticate against SecureHub.
     *
     * @param context context for starting activity
     * @param replyMessenger messenger to receive the reply message
     * @param refresh true to require auth in SecureHub
     * @param getPolicies true to get policies in SecureHub
     * @param doDeviceCheck true to do device check in SecureHub
     * @param getSTATicket true to get STA ticket in SecureHub
     * @return true if the activity is started
     */
    public static boolean startAuth(Context context, Messenger replyMessenger,
            boolean refresh, boolean getPolicies, boolean doDeviceCheck, boolean getSTATicket) {
        logger.enter("startActivityForSecureHubAuth");
        boolean result = false;
        if (AppUtils.isAppInForeground()) {
            Intent i = citrix.android.content.Intent.createObject(context, MamClientAuthActivity.class);
            if (!(context instanceof android.app.Activity)) {
                citrix.android.content.Intent.setFlags(i, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            citrix.android.content.Intent.setAction(i, "com.pelvaro.sdk.intent.actionSecureHubAuth");
            citrix.android.content.Intent.putExtra(i, "MVPNMessenger", replyMessenger);
            citrix.android.content.Intent.putExtra(i, "Refresh", refresh);
            citrix.android.content.Intent.putExtra(i, "GetPolicies", getPolicies);
            citrix.android.content.Intent.putExtra(i, "DoDeviceCheck", doDeviceCheck);
            citrix.android.content.Intent.putExtra(i, "GetSTATicket", getSTATicket);
            citrix.android.content.Context.startActivity(context, i);
            result = true;
        }
        logger.exit("startActivityForSecureHubAuth");
        return result;
    }

    private void onAuthSdkAuth(Intent intent) {
        logger.enter("onAuthSdkAuth");
        // Stored before the flow starts so that handleResult can reply when the result arrives.
        replyMessenger = (Messenger) citrix.android.content.Intent.getParcelableExtra(intent, "MVPNMessenger");
        CemMamClient.startAuthSdkAuth(this);
        logger.exit("onAuthSdkAuth");
    }

    private void onCEMStaTicket(Intent intent) {
        logger.enter("onCEMStaTicket");
        // A non-empty ticket returns the incoming intent, extras included, as the result data. A
        // missing or empty ticket cancels.
        if (!TextUtils.isEmpty(citrix.android.content.Intent.getStringExtra(intent, "STATicket"))) {
            // set result is used if the activity is started expecting result
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        // finish activity
        finish();
        logger.exit("onCEMStaTicket");
    }

    private void onSecureHubAuth(Intent intent) {
        logger.enter("onSecureHubAuth");
        replyMessenger = (Messenger) citrix.android.content.Intent.getParcelableExtra(intent, "MVPNMessenger");
        SecureHubMamClient.startAuthActivity(this, intent);
        logger.exit("onSecureHubAuth");
    }

    /**
     * A null intent, a null action or an unknown action is only logged, and the activity is left
     * open.
     */
    private void handleIntent(Intent intent) {
        // handle different actions
        logger.enter("handleIntent", intent);
        if (intent != null) {
            String action = citrix.android.content.Intent.getAction(intent);

            if (action != null) {
                switch (action) {
                    case "com.pelvaro.sdk.intent.actionAuthSdkAuth":
                        onAuthSdkAuth(intent);
                        break;
                    case "com.pelvaro.sdk.intent.actionSTATicket":
                        onCEMStaTicket(intent);
                        break;
                    case "com.pelvaro.sdk.intent.actionSecureHubAuth":
                        onSecureHubAuth(intent);
                        break;
                    default:
                        logger.warning("handleIntent unhandled action = " + action);
                        break;
                }
            }
            else {
                logger.warning("handleIntent got null action");
            }
        }
        logger.exit("handleIntent");
    }

    /**
     * Forwards a sub-activity result to replyMessenger. what carries the request code, arg1 the
     * result code, and data the result extras. Any result other than RESULT_OK also puts a
     * MamSdkException in obj.
     */
    public void handleResult(int requestCode, int resultCode, Intent intent) {
        // re-create message
        logger.enter("handleResult", resultCode);
        Message replyMsg = Message.obtain();
        replyMsg.what = requestCode;
        replyMsg.arg1 = resultCode;
        if (intent != null) {
            Bundle extras = citrix.android.content.Intent.getExtras(intent);
            replyMsg.setData(extras);
        }
        if (resultCode != RESULT_OK) {
            replyMsg.obj = new MamSdkException("Failed auth attempt");
        }
        try {
            logger.debug1("Sending response message, reqCode=" + requestCode + ", resultCode=" + resultCode);
            // Requires replyMessenger to have been set by an earlier auth action. Only
            // RemoteException is caught here.
            replyMessenger.send(replyMsg);
        } catch (RemoteException e) {
            logger.error("Unable to send message back to handler " + e.getMessage());
        }
        // The activity finishes whether or not the send succeeded.
        finish();
        logger.exit("handleResult");
    }

    @Override
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent intent) {
        logger.enter("onActivityResult", requestCode, resultCode);
        // Only this request code is forwarded. Any other result is logged, and the activity stays
        // open.
        if (requestCode == 49425) {
            handleResult(requestCode, resultCode, intent);
        } else {
            logger.error("Unknown requestCode = " + requestCode);
        }
        logger.exit("onActivityResult");
    }

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (savedInstanceState == null || intent == null
                || !"com.pelvaro.sdk.intent.actionSecureHubAuth".equals(citrix.android.content.Intent.getAction(intent))) {
            handleIntent(intent);
        } else {
            // The Secure Hub logon is already pending and returns to onActivityResult; only restore
            // the reply target for handleResult.
            replyMessenger = (Messenger) citrix.android.content.Intent.getParcelableExtra(intent, "MVPNMessenger");
        }
    }

    @Override
    protected void ctx_onNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);
        // A redelivered intent is dispatched like the launch intent, and for auth actions it
        // replaces replyMessenger.
        handleIntent(intent);
    }

}
