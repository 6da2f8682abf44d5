/*
 * Exports the app's settings to a JSON file and hands the file to a mail app's automatic-send
 * activity. ctx_onCreate prepares the file path, shows a non-cancellable progress indicator and
 * asks a PreferenceMapper to gather the settings. onPreferenceExported, which is public and called
 * from outside, serializes the mapper with Gson, writes the file and starts the mail activity for
 * a result, or shows a dialog if that activity can't be used. ctx_onActivityResult passes that
 * result back and shows a brief success message or finishes, and ctx_onDestroy deletes the file.
 */
package com.pelvaro.browser;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import citrix.android.app.Activity;
import citrix.android.content.pm.PackageManager;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.settings.PreferenceMapper;
import com.pelvaro.mweutils.WorkProfileUtilsKt;
import com.pelvaro.util.ProgressFragment;
import com.pelvaro.util.Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PreferenceExporterActivity extends BaseActivity {
    private static final String DISPLAY_MESSAGE = "com.pelvaro.email.intent.extra.DISPLAY_MESSAGE";
    private static final String INTENT_WM_AUTOMAIL = "com.pelvaro.email.intent.action.SEND_AUTOMATIC_MESSAGE";
    private static final String IS_SELF_MAIL = "com.pelvaro.email.intent.extra.SEND_SELF";
    /**
     * Subfolder of the app's files directory that holds the exported file.
     */
    private static final String PREFERENCE_FOLDER = "/pref/";
    public static final String TO_INBOX_ON_FAILURE = "com.pelvaro.email.intent.extra.TAKE_USER_TO_INBOX_ON_FAILURE";
    private static final String WM_AUTOMAIL_CLASS = "com.pelvaro.email.activity.SendAutomaticMessageActivity";
    /**
     * This app must hold this permission before the send activity is targeted directly.
     */
    private final String WM_AUTOMAIL_PERMISSION = "com.pelvaro.mail.permission.SEND_AUTOMATIC_MESSAGE";
    private final String TAG = "PreferenceExporterActivity";
    /**
     * Set in ctx_onCreate and deleted in ctx_onDestroy, so the file lasts only as long as this
     * activity.
     */
    private File mPreferenceFile;
    private PreferenceMapper mPreferenceMapper;

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        setContentView(R.layout.preference_exporter);
        File filesDir = new File(Activity.getFilesDir(this) + PREFERENCE_FOLDER);
        // The mkdir result is ignored; when the folder already exists it just returns false.
        filesDir.mkdir();
        this.mPreferenceFile = new File(filesDir, "SecureWeb_Settings.worxweb");
        new ProgressFragment.Builder(this, Activity.getString(this, R.string.exporting_settings)).setCancellable(false).show();
        this.mPreferenceMapper = new PreferenceMapper();
        this.mPreferenceMapper.exportPreferences(this);
    }

    @Override
    protected void ctx_onActivityResult(int requestCode, int resultCode, Intent data) {
        super.ctx_onActivityResult(requestCode, resultCode, data);
        // The mail activity's result code is passed through to whoever started this activity.
        setResult(resultCode);
        // -1 is RESULT_OK and 0 is RESULT_CANCELED; any other code leaves the activity open.
        if (resultCode == -1) {
            showSuccessScreen();
        } else if (resultCode == 0) {
            AnalyticsHelper.sendEvent("SettingScreenEvents", "SettingsExported", "Failure", -1, this);
            finish();
        }
    }

    /**
     * Both the Close button and cancelling the dialog finish the activity, so the export screen
     * never outlives the message.
     */
    public void createDialog(int title, int message) {
        UserAlert.logAlertDialog(title, message);
        String the_title = Activity.getString(this, title);
        String the_message = Activity.getString(this, message);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(the_message);
        alertDialogBuilder.setTitle(the_title);
        alertDialogBuilder.setNegativeButton(R.string.close_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PreferenceExporterActivity.this.finish();
            }
        });
        AlertDialog d = alertDialogBuilder.create();
        d.show();
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PreferenceExporterActivity.this.finish();
            }
        });
    }

    /**
     * Shows the exported message (0 is VISIBLE), then after 2000 ms hides it (8 is GONE) and
     * finishes the activity.
     */
    private void showSuccessScreen() {
        final TextView textView_settings_exported = (TextView) findViewById(R.id.textView);
        textView_settings_exported.setVisibility(0);
        Handler mHandler = new Handler();
        AnalyticsHelper.sendEvent("SettingScreenEvents", "SettingsExported", "Success", -1, this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (textView_settings_exported != null) {
                    // The Handler was created on the thread that called showSuccessScreen. When
                    // that is the main thread, runOnUiThread runs the hide at once.
                    PreferenceExporterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView_settings_exported.setVisibility(8);
                        }
                    });
                }
                PreferenceExporterActivity.this.finish();
            }
        }, 2000);
    }

    /**
     * The whole mapper object is written as JSON, so every field of PreferenceMapper ends up in
     * the file.
     */
    public void onPreferenceExported() {
        String jsonString = new Gson().toJson(this.mPreferenceMapper);
        FileWriter out = null;
        try {
            out = new FileWriter(this.mPreferenceFile);
            out.write(jsonString);
        } catch (IOException e) {
            // A write failure is logged and the export ends without sharing the file.
            Log.e("PreferenceExporterActivity", e.getLocalizedMessage());
            ProgressFragment.stopProgress(this);
            finish();
            return;
        } finally {
            // The writer is closed on every path, and a failure to close is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // The file is shared as a content URI through the FileProvider authority, so the receiving
        // app can read it without access to this app's files.
        Uri contentUri = FileProvider.getUriForFile(this, "com.pelvaro.browser.zipfileprovider", this.mPreferenceFile);
        Intent shareIntent = citrix.android.content.Intent.createObject(INTENT_WM_AUTOMAIL);
        citrix.android.content.Intent.putExtra(shareIntent, "android.intent.extra.SUBJECT", String.valueOf(Activity.getString(this, R.string.email_subject)));
        citrix.android.content.Intent.putExtra(shareIntent, "android.intent.extra.TEXT", String.valueOf(Activity.getString(this, R.string.email_body)));
        citrix.android.content.Intent.putExtra(shareIntent, "android.intent.extra.STREAM", contentUri);
        citrix.android.content.Intent.putExtra(shareIntent, DISPLAY_MESSAGE, Activity.getString(this, R.string.preparing_email));
        citrix.android.content.Intent.putExtra(shareIntent, TO_INBOX_ON_FAILURE, true);
        citrix.android.content.Intent.putExtra(shareIntent, IS_SELF_MAIL, true);
        ProgressFragment.stopProgress(this);
        // The direct send needs two things: a mail package that handles the intent, and this app
        // holding the send permission (0 means granted). Only then does the mail package get read
        // access to the URI (flag 1), and the activity starts with request code 0.
        String secureMailPackage = Util.getSecureMailPackage(shareIntent, Activity.getPackageManager(this), true);
        boolean hasPermission = PackageManager.checkPermission(Activity.getPackageManager(this), WM_AUTOMAIL_PERMISSION, Activity.getPackageName(this)) == 0;
        if (!TextUtils.isEmpty(secureMailPackage) && hasPermission) {
            Activity.grantUriPermission(this, secureMailPackage, contentUri, 1);
            citrix.android.content.Intent.setComponent(shareIntent, new ComponentName(secureMailPackage, WM_AUTOMAIL_CLASS));
            Activity.startActivityForResult(this, shareIntent, 0);
        } else {
            boolean isWorkspaceWorkProfileMode = WorkProfileUtilsKt.isWorkspaceWorkProfileMode(MobileBrowserApplication.getCurrentApplicationContext());
            // Result code 2 tells the caller that no mail app could take the file.
            setResult(2);
            if (!isFinishing()) {
                // The work-profile check only picks which not-installed message is shown.
                createDialog(R.string.worxmail_not_installed_title, isWorkspaceWorkProfileMode ? R.string.worxmail_not_installed_message_MWE : R.string.worxmail_not_installed_message);
            }
        }
    }

    @Override
    protected void ctx_onDestroy() {
        // A failed delete is only logged and does not stop the activity from being destroyed.
        if (!this.mPreferenceFile.delete()) {
            Log.w("PreferenceExporterActivity", "Failed to delete preference file");
        }
        super.ctx_onDestroy();
    }
}
