/*
 * Base activity that sends the start calls it overrides through CtxIntentChooserActivityLauncher,
 * which either launches directly or shows a resolver dialog, and that lists attachment options in
 * its options menu. Each override passes a callback that calls the superclass version, so the real
 * launch happens only when the launcher lets it through. initAttachmentOptionsCallback reads the
 * current intent into mIntent, mUri and mOptions and fetches the callback from WorxView. It runs
 * on create and again on each new intent, after which the menu is rebuilt from mOptions.
 * openWithOtherApps hands the attachment to that callback.
 */
package com.pelvaro.common.activitylauncher;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.pelvaro.common.migration.CtxActivityStateMediaManager;
import com.pelvaro.media.AttachmentOption;
import com.pelvaro.media.R;
import com.pelvaro.media.server.WorxView;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;

/**
 * An activity that re-routes activity launches through a resolver dialog
 * when the intent resolves to more than one application.
 */
public class CtxIntentChooserActivity extends MAMAppCompatActivity {

    /**
     * Long extra with the attachment id passed to the callback in openWithOtherApps; -1 is used
     * when it is absent.
     */
    public static final String EXTRA_ATTACHMENT_ID = "com.pelvaro.common.intent.extra.ATTACHMENT_ID";
    /**
     * Boolean extra; when true, openWithOtherApps never calls the callback and returns false.
     */
    public static final String EXTRA_TEST_MODE = "com.pelvaro.common.intent.extra.TEST_MODE";

    private ArrayList<AttachmentOption> mOptions;
    protected Intent mIntent;
    protected Uri mUri;
    /**
     * Static, so it is shared by every instance and is reset to null, then reassigned, by each
     * call to initAttachmentOptionsCallback.
     */
    public static WorxView.AttachmentOptionsCallback mAttachmentOptionsCallback;
    protected Boolean isTestMode = false;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // Runs before super.onMAMCreate so any theme it sets is in place before the superclass
        // creates the activity's window and views.
        initAttachmentOptionsCallback();
        super.onMAMCreate(savedInstanceState);
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // setIntent makes getIntent return the new intent, which initAttachmentOptionsCallback
        // reads. Invalidating the menu then makes onMAMPrepareOptionsMenu repopulate it from the
        // refreshed options.
        setIntent(intent);
        initAttachmentOptionsCallback();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void startActivity(Intent intent) {
        // The callback calls super.startActivity, not startActivity, which would re-enter this
        // override and the launcher again; every start override below follows the same pattern.
        CtxIntentChooserActivityLauncher.startActivity(this, intent,
                new ResolverFragment.Callback() {
                    @Override
                    public void setIntent(Intent intent) {
                        CtxIntentChooserActivity.super.startActivity(intent);

                    }
                });
    }

    @Override
    public void startActivity(final Intent intent, final Bundle options) {
        CtxIntentChooserActivityLauncher.startActivity(this, intent,
                new ResolverFragment.Callback() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void setIntent(Intent intent) {
                        // options is captured from the outer call so the eventual launch keeps the
                        // caller's activity options.
                        CtxIntentChooserActivity.super.startActivity(intent,
                                options);
                    }
                }, options);
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivityFromChild(final Activity child,
                                       final Intent intent, final int requestCode) {
        CtxIntentChooserActivityLauncher.startActivityFromChild(this, child, intent, requestCode,
                new ResolverFragment.Callback() {
                    @Override
                    public void setIntent(Intent intent) {
                        CtxIntentChooserActivity.super.startActivityFromChild(child, intent, requestCode);

                    }
                });
    }
    @Override
    public void startActivityFromChild(final Activity child,
                                       final Intent intent, final int requestCode, final Bundle options) {
        CtxIntentChooserActivityLauncher.startActivityFromChild(this, child, intent, requestCode, options, new ResolverFragment.Callback() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void setIntent(Intent intent) {
                        CtxIntentChooserActivity.super.startActivityFromChild(child, intent, requestCode, options);
                    }
                });
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivityFromFragment(final Fragment fragment,
                                          final Intent intent, final int requestCode) {
        CtxIntentChooserActivityLauncher.startActivityFromFragment(this, fragment, intent, requestCode, new ResolverFragment.Callback() {
            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityFromFragment(fragment, intent, requestCode);
            }
        });
    }

    @Override
    public void startActivityFromFragment(final Fragment fragment,
                                          final Intent intent, final int requestCode, final Bundle options) {
        CtxIntentChooserActivityLauncher.startActivityFromFragment(this, fragment, intent, requestCode, options, new ResolverFragment.Callback() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityFromFragment(fragment, intent, requestCode, options);
            }
        });
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        CtxIntentChooserActivityLauncher.startActivityForResult(this, intent, requestCode, new ResolverFragment.Callback() {
            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();
        // Paired with the decrement in ctx_onStop; removing either side leaves the shared
        // manager's count unbalanced.
        CtxActivityStateMediaManager.getInstance().increment();
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();
        CtxActivityStateMediaManager.getInstance().decrement();
    }

    protected void initAttachmentOptionsCallback() {
        mIntent = getIntent();
        mAttachmentOptionsCallback = null;
        isTestMode = citrix.android.content.Intent.getBooleanExtra(mIntent, EXTRA_TEST_MODE, false);
        if (mIntent != null) {
            mUri = citrix.android.content.Intent.getData(mIntent);
            // mOptions and the theme are set only when the intent carries the ATTACHMENT_OPTIONS
            // extra; without it, mOptions keeps the value it already had.
            if(citrix.android.content.Intent.hasExtra(mIntent, "com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS")) {
                mUri = citrix.android.content.Intent.getData(mIntent);
                // There can be multiple options to an attachment, so get the
                // list of where the user can open the attachment
                mOptions = citrix.android.content.Intent.getParcelableArrayListExtra(mIntent,
                        "com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS");
                mAttachmentOptionsCallback = WorxView.getInstance(this).getAttachmentOptionsCallback();
                if(mAttachmentOptionsCallback != null) {
                    // The attachment theme is applied only when WorxView supplies a callback.
                    citrix.android.app.Activity.setTheme(this, R.style.attachment_activity_theme);
                }
            }
        }
    }

    @Override
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is invalidated, so the menu follows the latest mOptions.
        AttachmentOption.populateAttachmentOptions(menu, mOptions);
        return super.onMAMPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (mOptions != null) {
            // check the attachment options for one handling this menu item
            for (AttachmentOption option : mOptions) {
                if (option.getOptionId() == id) {
                    option.onClick(this);
                }
            }
        }

        // Returns true even when no option matched, so the selection is always reported as
        // consumed.
        return true;
    }

    protected void initializeActionBar(final ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = citrix.android.content.Intent.getStringExtra(mIntent, Intent.EXTRA_TITLE);
            // A missing EXTRA_TITLE shows an empty title instead of null.
            actionBar.setTitle((title != null) ? title : "");
        }
    }

    /**
     *
     * @return true if the WorxView instance has a callback to handle the intent
     *         false otherwise
     */
    protected boolean openWithOtherApps() {
        WorxView v = WorxView.getInstance(citrix.android.app.Activity.getApplicationContext(this));
        WorxView.AttachmentOptionsCallback cb = v.getAttachmentOptionsCallback();
        // In test mode, or with no registered callback, this returns false and nothing is opened.
        boolean result = !isTestMode && cb != null;
        if (result) {
            String title = citrix.android.content.Intent.getStringExtra(mIntent, Intent.EXTRA_TITLE);
            long attachmentId = citrix.android.content.Intent.getLongExtra(mIntent, EXTRA_ATTACHMENT_ID, -1);
            String mime = citrix.android.content.Intent.getType(mIntent);
            // mUri must be non-null here because toString is called on it; it comes from the
            // intent data read in initAttachmentOptionsCallback. The MIME type is the intent's
            // explicit type and may be null.
            cb.openFileElseWhere(this, attachmentId, title, this.mUri.toString(), mime);
        }
        return result;
    }

}
