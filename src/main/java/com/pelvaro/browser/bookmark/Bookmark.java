/*
 * Hosts the bookmarks screen and chooses between a thumbnail grid and a list, based on a show
 * option held by the application object. On creation it reads the title, URL and favicon extras
 * from the launching intent and exposes them through getters. It then either adds a new fragment
 * to the content container or reuses the one the FragmentManager restored. The show option is
 * written back to the application in onStop. A shared state counter is incremented in onStart and
 * decremented in onStop. Pressing back pops the fragment back stack, and when that stack was empty
 * it starts WebViewActivity.
 */
package com.pelvaro.browser.bookmark;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import citrixSuper.androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.browser.ActivityStateManager;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.WebViewCommon;

public class Bookmark extends AppCompatActivity {
    final String TAG = Bookmark.class.getName();
    Bookmark mCtx;
    private CustomListFragment mListFragment;
    private CustomGridFragment mGridFragment;
    private FragmentManager mFragmentManager;
    private String mTitle;
    private String mWebviewUrl;
    private byte[] mFavicon;
    /**
     * Holds "thumbnail" for the grid and any other value for the list; it is read from the
     * application in onCreate and saved back to it in onStop.
     */
    private String showOption;
    /**
     * -1 means the size has not been measured yet. Because the field is static, every instance
     * shares the first value computed.
     */
    private static int mFaviconSize = -1;
    String mCurFilter;

    @Override
    protected void ctx_onCreate(final Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        WebViewCommon.drawActionBarTitle(this, R.string.strFavorites, false);
        mCtx = this;
        // The extras are copied into fields here, and a missing extra leaves its field null.
        getIntentParameters(getIntent());
        setContentView(R.layout.bookmarkfragment);
        showOption = ((MobileBrowserApplication) citrix.android.app.Activity.getApplicationContext(this)).getShowOption();

        mFragmentManager = getFragmentManager();

        // A new fragment is added only when the container is empty. After a recreation the
        // restored fragment is picked up instead, so a second copy is not stacked on top of it.
        if (mFragmentManager.findFragmentById(R.id.fragment_content) == null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if ("thumbnail".equals(showOption)) {
                mGridFragment = new CustomGridFragment();
                ft.add(R.id.fragment_content, mGridFragment);
                ft.commit();
            } else {
                mListFragment = new CustomListFragment();
                // Starts the list at root level 0.
                mListFragment.setRootLevel(0);
                ft.add(R.id.fragment_content, mListFragment);
                ft.commit();
            }
        } else if (mFragmentManager.findFragmentById(R.id.fragment_content) instanceof CustomGridFragment) {
            // The restored fragment is cast into the field matching its type, so later calls such
            // as updateGridViewColumn reach it.
            mGridFragment = (CustomGridFragment) mFragmentManager.findFragmentById(R.id.fragment_content);
        } else if (mFragmentManager.findFragmentById(R.id.fragment_content) instanceof CustomListFragment) {
            mListFragment = (CustomListFragment) mFragmentManager.findFragmentById(R.id.fragment_content);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Only the grid depends on screen width, so rotation recomputes its columns. mGridFragment
        // is set whenever the option is "thumbnail".
        if ("thumbnail".equals(showOption)) {
            mGridFragment.updateGridViewColumn();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void ctx_onNewIntent(final Intent intent) {
        super.ctx_onNewIntent(intent);
        setIntent(intent); //so that later you can use getIntent
        if ("thumbnail".equals(showOption)) {
            mGridFragment.updateGridViewColumn();
        }
        if (mCurFilter != null) {
            mListFragment.restartLoader(mCurFilter);
        }
    }

    @Override
    public void ctx_onBackPressed() {
        // pop the back stack
        FragmentManager mFragmentManager = getFragmentManager();
        // popBackStack only queues the pop, so the count read next is still the pre-pop value and
        // is 0 only when nothing was stacked. The superclass is not called, so back starts
        // WebViewActivity instead of finishing this activity.
        mFragmentManager.popBackStack();
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            Intent upIntent = citrix.android.content.Intent.createObject(this, WebViewActivity.class);
            citrix.android.app.Activity.startActivity(this, upIntent);
        }
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();
        ((MobileBrowserApplication) (citrix.android.app.Activity.getApplicationContext(this))).setShowOption(showOption);
        // Pairs with the increment in ctx_onStart, keeping the counter balanced across visible
        // periods.
        ActivityStateManager.getInstance(this, 0).decrement();
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();
        ActivityStateManager.getInstance(this, 0).increment();
    }

    private void getIntentParameters(final Intent intent) {
        mTitle = citrix.android.content.Intent.getStringExtra(intent, "title");
        mWebviewUrl = citrix.android.content.Intent.getStringExtra(intent, "webview_url");
        mFavicon = citrix.android.content.Intent.getByteArrayExtra(intent, "favicon");
    }

    public String getUrlTitle() {
        return mTitle;
    }

    public String getWebviewUrl() {
        return mWebviewUrl;
    }

    public byte[] getFavicon() {
        return mFavicon;
    }


    /**
     * Maps screen density to a favicon size in pixels, measured once and then cached. For example,
     * DENSITY_HIGH gives 24, and any density not listed, such as xxhigh, falls to the 32 default.
     */
    public static int getFaviconSize(final android.app.Activity activity) {
        if (mFaviconSize == -1) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    mFaviconSize = 12;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    mFaviconSize = 16;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    mFaviconSize = 24;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    mFaviconSize = 32;
                    break;
                default:
                    mFaviconSize = 32; // Default to 32
            }
        }

        return mFaviconSize;
    }
}
