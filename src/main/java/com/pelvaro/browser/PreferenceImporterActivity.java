/*
 * Imports settings from a JSON file whose content URI is the data of the launching intent.
 * readPreference opens the URI read-only, parses it with Gson into a PreferenceMapper and asks the
 * mapper to apply it. onPreferencesImported(true) shows a success message and after 2000 ms opens
 * WebViewActivity. A failure shows a read-error toast and finishes, and a missing intent or URI
 * finishes at once.
 */
package com.pelvaro.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import citrix.android.app.Activity;
import citrix.android.content.ContentResolver;

import com.pelvaro.Log;
import com.pelvaro.browser.settings.PreferenceMapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PreferenceImporterActivity extends BaseActivity {
    public static final String TAG = "PreferenceImporterActivity";
    /**
     * Every message, whatever it holds, opens WebViewActivity and finishes this one;
     * showSuccessScreen is the only sender here.
     */
    Handler mDelayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent newIntent = citrix.android.content.Intent.createObject(PreferenceImporterActivity.this, WebViewActivity.class);
            Activity.startActivity(PreferenceImporterActivity.this, newIntent);
            PreferenceImporterActivity.this.finish();
            return true;
        }
    });

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        Intent preferenceIntent = getIntent();
        if (preferenceIntent != null) {
            Uri preferenceUrl = citrix.android.content.Intent.getData(preferenceIntent);
            if (preferenceUrl != null) {
                readPreference(preferenceUrl);
            } else {
                UserAlert.showToast(this, R.string.file_read_error);
                Log.e(TAG, "Error importing settings");
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void ctx_onResume() {
        super.ctx_onResume();
    }

    public void readPreference(Uri preferenceFileUri) {
        ParcelFileDescriptor pfd = null;
        try {
            // Reading through a file descriptor works for any content URI the resolver can open,
            // not just plain file paths.
            pfd = ContentResolver.openFileDescriptor(Activity.getContentResolver(this), preferenceFileUri, "r");
            // Gson returns null for empty input, and that is treated as a failed import.
            PreferenceMapper preferences = new Gson().fromJson(new BufferedReader(new FileReader(pfd.getFileDescriptor())), PreferenceMapper.class);
            if (preferences != null) {
                preferences.importPreferences(this);
            } else {
                onPreferencesImported(false);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage());
            onPreferencesImported(false);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.getLocalizedMessage());
            onPreferencesImported(false);
        } finally {
            // The descriptor is closed on every path, and an error while closing is ignored.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void showSuccessScreen() {
        setContentView(R.layout.preference_importer);
        ((TextView) findViewById(R.id.textView)).setVisibility(0);
        // Message.obtain() carries no data, because the handler only needs the delay.
        this.mDelayHandler.sendMessageDelayed(Message.obtain(), 2000);
    }

    /**
     * On false the user gets a read-error toast and the activity finishes without opening the
     * browser.
     */
    public void onPreferencesImported(boolean preferenceImportedSuccess) {
        if (preferenceImportedSuccess) {
            showSuccessScreen();
            return;
        }
        UserAlert.showToast(this, R.string.file_read_error);
        Log.e(TAG, "Error importing settings");
        finish();
    }
}
