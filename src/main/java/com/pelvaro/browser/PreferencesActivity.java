/*
 * Builds the browser's settings screen as a header list. Its entries open fragments for advanced
 * options, about text, legal notices, the privacy policy, data clearing, home page editing and
 * disabled features, and two rows act directly to export settings or clear default app choices. A
 * background task decides whether the disabled-features header appears, and it can open that
 * header when the activity is launched with a dedicated action. Each preference fragment hands its
 * PreferenceScreen to the activity on resume and registers the activity as a SharedPreferences
 * listener, then unregisters on pause, so switch changes reach the browser application as they
 * happen. The home page fragments read the home page bookmark through a cursor loader, and the
 * editor writes its changes back when it pauses.
 */
package com.pelvaro.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import citrix.android.content.CursorLoader;
import citrix.android.content.Intent;

import citrixSuper.android.preference.PreferenceFragment;
import citrixSuper.android.webkit.WebViewClient;

import com.pelvaro.Log;
import com.pelvaro.browser.analytics.AnalyticsHelper;
import com.pelvaro.browser.contentprovider.BookmarkAndFeatureContentProvider;
import com.pelvaro.browser.database.Feature;
import com.pelvaro.browser.homepage.HomePageInfo;
import com.pelvaro.browser.homepage.HomePageUpdater;
import com.pelvaro.browser.launchdarkly.LaunchDarklyFeatures;
import com.pelvaro.browser.settings.AppCompatPreferenceActivity;
import com.pelvaro.common.ProgressFragment;
import com.pelvaro.common.activitylauncher.PreferredActivityItem;
import com.pelvaro.common.activitylauncher.PreferredActivityParser;
import com.pelvaro.common.ui.ActionSheet;
import com.pelvaro.common.ui.BottomSheet;
import com.pelvaro.common.ui.ChatBubblePopupSheet;
import com.pelvaro.util.CtxSwitchPreference;
import com.pelvaro.util.DualTextCustomPreference;
import com.pelvaro.util.EditTextWithClearButton;
import com.pelvaro.util.Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The PreferencesActivity enables user to manage data on the application, and
 * provides information about the application.
 * <p/>
 * <CODE> PreferenceActivity </CODE> shows a list of application-level
 * preferences that user can modify. Presents a list of headers, each showing a
 * sub-list of preferences. In tablets letf-hand side of the screen shows the
 * headers, and the appropriate <CODE> PreferenceFragment </CODE> (specified in
 * fragment attribute of the header) is loaded as contents of the right hand
 * side of the screen.
 * <p/>
 * In handsets, when an item on the list is selected, the pane is swapped with
 * the detail pane for the selected item, showing the actual preference view.
 */
public class PreferencesActivity extends AppCompatPreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, ActionSheet.IActionSheetCallback
{
    private static final String                     TAG                                    = "PreferencesActivity";
    /**
     * Intent action that makes ctx_onCreate start the disabled-features check and then open that
     * header once it is known to be non-empty; actionDisabledFeatureSettings sets it.
     */
    private static final String                     ACTION_LAUNCH_DISABLE_FEATURE_SETTING  = "AccountSettings.ACTION_LAUNCH_DISABLE_FEATURE_SETTING";
    /**
     * Created lazily by getDisabledFeatureHeader and then reused, so the header stored in
     * mGeneratedHeaders can be matched by reference.
     */
    private PreferenceActivity.Header               mDisabledFeaturesHeader;
    /**
     * The list most recently filled by onBuildHeaders; DisabledFeaturesTask searches it for the
     * position of the disabled-features header.
     */
    private List<PreferenceActivity.Header>         mGeneratedHeaders;
    /**
     * Set from the launch action and cleared after the header has been opened, so the automatic
     * open happens at most once.
     */
    private boolean                                 mIsDisabledFeatureSettingRequested;
    /**
     * Starts true so the header is listed until DisabledFeaturesTask reports that no feature
     * qualifies; when the task is never started, the header stays.
     */
    private boolean                                 mHasDisabledFeatures                   = true;
    private DisabledFeaturesTask                    mDisabledFeaturesTask;
    /**
     * True when headers are hidden or the layout is not multi-pane; in that case the detail
     * fragments zero their parent's padding and setTitle updates the custom title.
     */
    private boolean                                 mSinglePane                            = false;
    private TextView                                m_Title;
    /**
     * Screen of the most recently resumed fragment; onSharedPreferenceChanged looks keys up only
     * in it, and the listener methods use its SharedPreferences.
     */
    private PreferenceScreen                        m_prefScreen;
    /**
     * Assigned by AdvancedOptions.onCreate rather than by the activity itself.
     */
    private Preference                              mCleardataPreference;

    /**
     * Every option of the export sheet opens PreferenceExporterActivity; the chosen item is not
     * inspected.
     */
    @Override
    public void onActionSheetOptionClick(MenuItem menuItem)
    {
        citrix.android.preference.PreferenceActivity.startActivity(PreferencesActivity.this, citrix.android.content.Intent.createObject(PreferencesActivity.this, PreferenceExporterActivity.class));
    }

    @Override
    public void onDismiss(){}

    @Override
    public void onPrepareActionSheetView(Menu menu){}

    @Override
    public void ctx_onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        mSinglePane = onIsHidingHeaders() || !onIsMultiPane();
        View customActionBar = getLayoutInflater().inflate(R.layout.action_bar_center_title_with_back, null);
        m_Title = (TextView) citrix.android.view.View.findViewById(customActionBar, R.id.title);
        if(null != m_Title)
        {
            m_Title.setText(R.string.strSettings);
        }
        View backbutton = citrix.android.view.View.findViewById(customActionBar, R.id.image_back);
        if(null!=backbutton)
        {
            backbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    onBackPressed();
                }
            });
            backbutton.setVisibility(View.VISIBLE);
        }
        super.ctx_onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The custom view replaces the standard title: only DISPLAY_SHOW_CUSTOM is kept and the
        // home icon is hidden.
        actionBar.setCustomView(customActionBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        WebViewCommon.setInsetsForParentToolBar(customActionBar);
        invalidateHeaders();
        if(Util.isTablet(PreferencesActivity.this))
        {
            Util.setDisplayHomeAsUpEnabled(this, true);
        }
        ListView list = getListView();
        // A cache color hint of 0 makes the list draw without a solid scrolling cache color, so
        // its background stays visible while scrolling.
        list.setCacheColorHint(0);

        if (ACTION_LAUNCH_DISABLE_FEATURE_SETTING.equals(Intent.getAction(getIntent())))
        {
            mIsDisabledFeatureSettingRequested = true;
        }

        // Both entry points start the check, but only the launch action also sets the flag that
        // opens the header automatically.
        if (mIsDisabledFeatureSettingRequested ||
            Uri.parse("preferences://advanced1").equals(Intent.getData(getIntent())))
        {
            mDisabledFeaturesTask = new DisabledFeaturesTask(this);
            // THREAD_POOL_EXECUTOR runs the check alongside other AsyncTasks instead of queuing it
            // behind them on the default serial executor.
            mDisabledFeaturesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        list.setDivider(citrix.android.preference.PreferenceActivity.getResources(this).getDrawable(R.drawable.horizontal_divider));
        list.setDividerHeight(1);
    }

    /**
     * Both setTitle overloads keep the custom action bar title in step with the shown fragment in
     * single-pane mode; in multi-pane mode the custom title keeps the settings string set in
     * ctx_onCreate.
     */
    @Override
    public void setTitle(int titleId)
    {
        super.setTitle(titleId);
        if (!onIsMultiPane() && (null != m_Title))
        {
            m_Title.setText(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (!onIsMultiPane() && (null != m_Title))
        {
            m_Title.setText(title);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home/up item is handled, and it closes the activity; every other item returns
        // false.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    /**
     * Android calls this before instantiating a fragment named by an intent, so any header or
     * preference pointing at a fragment not listed here is refused. A new fragment must be added
     * to this list.
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        return ((AdvancedOptions.NAME.equals(fragmentName)) ||
                (About.NAME.equals(fragmentName)) ||
                (LegalNotices.NAME.equals(fragmentName)) ||
                (PrivacyPolicy.NAME.equals(fragmentName)) ||
                (ClearDataFragment.NAME.equals(fragmentName)) ||
                (HomePageSettingFragment.NAME.equals(fragmentName))||
                ("com.pelvaro.browser.launchdarkly.DisabledFeaturesFragment".equals(fragmentName)));
    }

    /**
     * Builds the headers in a fixed order: advanced options, about, legal notices, privacy policy,
     * the optional disabled-features header, export settings and the defaults row. The export and
     * defaults headers have no fragment; onHeaderClick handles them by their title resource.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        PreferenceActivity.Header advOptionsHeader = new PreferenceActivity.Header();
        advOptionsHeader.fragment = AdvancedOptions.NAME;
        advOptionsHeader.titleRes = R.string.advancedSettingsPreference;
        target.add(advOptionsHeader);

        PreferenceActivity.Header aboutHeader = new PreferenceActivity.Header();
        aboutHeader.fragment = About.NAME;
        aboutHeader.titleRes = R.string.aboutPreferenceTitle;
        target.add(aboutHeader);

        PreferenceActivity.Header legalNoticesHeader = new PreferenceActivity.Header();
        legalNoticesHeader.fragment = LegalNotices.NAME;
        legalNoticesHeader.titleRes = R.string.legalNoticesPreferenceTitle;
        target.add(legalNoticesHeader);

        PreferenceActivity.Header privacyPolicyHeader = new PreferenceActivity.Header();
        privacyPolicyHeader.fragment = PrivacyPolicy.NAME;
        privacyPolicyHeader.titleRes = R.string.legalNoticesPrivacyPolicyTitle;
        target.add(privacyPolicyHeader);

        if (mHasDisabledFeatures)
        {
            target.add(getDisabledFeatureHeader());
        }
        PreferenceActivity.Header exportSettingsHeader = new PreferenceActivity.Header();
        exportSettingsHeader.titleRes = R.string.export_settings_title;
        target.add(exportSettingsHeader);

        // The title depends on whether any preferred activity choices are stored. A non-empty set
        // gives the clear-defaults title, which makes the row act in onHeaderClick, and a null or
        // empty set gives the no-default title. If reading them throws, the header is still added
        // but keeps titleRes 0.
        PreferenceActivity.Header defaultHeader = new PreferenceActivity.Header();
        try
        {
            PreferredActivityParser parser = PreferredActivityParser.getInstance(citrix.android.preference.PreferenceActivity.getApplicationContext(this));
            HashSet<PreferredActivityItem> preference = parser.getList();
            if ((preference != null) && preference.size() > 0)
            {
                defaultHeader.titleRes = R.string.clearDefaults;
            }
            else
            {
                defaultHeader.titleRes = R.string.preference_no_default;
            }
        }
        catch (XmlPullParserException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        catch (IOException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        target.add(defaultHeader);

        // Kept so DisabledFeaturesTask can later find the disabled-features header's position.
        mGeneratedHeaders = target;
    }

    /**
     * Header rows are told apart only by titleRes, so changing a header's title resource changes
     * how its click is handled.
     */
    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int position)
    {
        if (header.titleRes == R.string.export_settings_title)
        {
            ActionSheet actionSheet;
            // Phones get a bottom sheet. Tablets get a popup anchored to the clicked row, which is
            // looked up by position among the list's current children.
            if (!Util.isTablet(PreferencesActivity.this))
            {
                actionSheet = new BottomSheet(PreferencesActivity.this, citrix.android.preference.PreferenceActivity.getString(PreferencesActivity.this, R.string.export_settings_dialog_text), R.menu.export_settings_preference_menu, this);
            }
            else
            {
                actionSheet = new ChatBubblePopupSheet(PreferencesActivity.this, citrix.android.preference.PreferenceActivity.getString(PreferencesActivity.this, R.string.export_settings_dialog_text), R.menu.export_settings_preference_menu, getListView().getChildAt(position) , this);
            }
            actionSheet.showCancelMenu(true);
            UserAlert.logSheet(R.string.export_settings_dialog_text);
            actionSheet.show();
        }
        else if (header.titleRes == R.string.clearDefaults)
        {
            // Clears all stored preferred activity choices, then retitles the header to the
            // no-default string, so a second click no longer clears. On a parse or IO failure,
            // only a failure analytics event and a log entry follow, and the title is kept.
            try
            {
                PreferredActivityParser parser = PreferredActivityParser.getInstance(citrix.android.preference.PreferenceActivity.getApplicationContext(this));
                parser.clearAll();
                UserAlert.showToast(PreferencesActivity.this, R.string.default_preference_cleared);
                super.ctx_onContentChanged();
                AnalyticsHelper.sendEvent("SettingScreenEvents", "DefaultsCleared", "Success", -1 ,this);
                header.titleRes = R.string.preference_no_default;
            }
            catch (XmlPullParserException e)
            {
                AnalyticsHelper.sendEvent("SettingScreenEvents", "DefaultsCleared", "Failure : XmlPullParserException", -1 ,this);
                Log.e(TAG, Log.getStackTraceString(e));
            }
            catch (IOException e)
            {
                AnalyticsHelper.sendEvent("SettingScreenEvents", "DefaultsCleared", "Failure : IOException", -1 ,this);
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        // Every click, including the two cases handled above, is still passed on to the
        // superclass.
        super.onHeaderClick(header, position);
    }


    @Override
    protected void ctx_onStop()
    {
        super.ctx_onStop();
        ActivityStateManager.getInstance(this, 0).decrement();
    }

    @Override
    protected void ctx_onStart()
    {
        super.ctx_onStart();
        // Pairs with the decrement in ctx_onStop, so each start of this activity is balanced by a
        // stop.
        ActivityStateManager.getInstance(this, 0).increment();
    }

    @Override
    protected void ctx_onDestroy()
    {
        super.ctx_onDestroy();
        if (mDisabledFeaturesTask != null)
        {
            // Cancelling with interruption ends the filtering loop at its next isCancelled check.
            // AsyncTask then calls onCancelled instead of onPostExecute, which removes the
            // progress indicator.
            mDisabledFeaturesTask.cancel(true);
        }
        mDisabledFeaturesTask = null;
    }



    /**
     * Works out off the main thread whether any disabled feature still allows user interaction,
     * showing a progress indicator meanwhile. On the main thread it then updates the header list
     * and the automatic open from the result.
     */
    private class DisabledFeaturesTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext;

        public DisabledFeaturesTask(Context context)
        {
            mContext = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ProgressFragment.showProgress(PreferencesActivity.this, citrix.android.preference.PreferenceActivity.getString(PreferencesActivity.this, R.string.strLoading));
        }

        /**
         * Removes the features for which canHaveUserInteraction is false and reports whether any
         * remain. For example, three disabled features of which one allows interaction give true;
         * a null or empty list, or one where no feature qualifies, gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            ArrayList<Feature> disabledFeatureList = Feature.getDisabledFeatureList(mContext);
            if (disabledFeatureList != null && disabledFeatureList.size() > 0)
            {
                Iterator<Feature> iter = disabledFeatureList.iterator();
                while (iter.hasNext() && !isCancelled())
                {
                    Feature feature = iter.next();
                    if (!LaunchDarklyFeatures.getInstance().canHaveUserInteraction(mContext, feature.getFeatureName()))
                    {
                        iter.remove();
                    }
                }
                return disabledFeatureList.size() > 0;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean hasDisbaledFeatures)
        {
            super.onPostExecute(hasDisbaledFeatures);
            ProgressFragment.stopProgress(PreferencesActivity.this);

            // A false result rebuilds the headers, and onBuildHeaders then leaves the
            // disabled-features header out; a true result keeps the current list.
            mHasDisabledFeatures = hasDisbaledFeatures;
            if (!mHasDisabledFeatures)
            {
                invalidateHeaders();
            }

            if (mIsDisabledFeatureSettingRequested && mHasDisabledFeatures)
            {
                // The header is matched by reference, which works because getDisabledFeatureHeader
                // returns the same cached instance each time. Its index is passed to onHeaderClick
                // as the position.
                for (int i = 0; i < mGeneratedHeaders.size(); i++)
                {
                    if (mGeneratedHeaders.get(i) == getDisabledFeatureHeader())
                    {
                        onHeaderClick(getDisabledFeatureHeader(), i);
                    }
                }
                mIsDisabledFeatureSettingRequested = false;
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            ProgressFragment.stopProgress(PreferencesActivity.this);
        }
    }

    /**
     * Creates the single disabled-features header on first use; it points at a fragment name that
     * isValidFragment also accepts.
     */
    private Header getDisabledFeatureHeader()
    {
        if (mDisabledFeaturesHeader == null)
        {
            mDisabledFeaturesHeader = new PreferenceActivity.Header();
            mDisabledFeaturesHeader.titleRes = R.string.header_label_disabled_features_preferences;
            mDisabledFeaturesHeader.fragment = "com.pelvaro.browser.launchdarkly.DisabledFeaturesFragment";
        }
        return mDisabledFeaturesHeader;
    }
    /**
     * Starts this activity with the action that checks for disabled features and then opens them.
     * FLAG_ACTIVITY_NEW_TASK lets the call work from a context that is not an activity.
     */
    public static void actionDisabledFeatureSettings(Context context)
    {
        android.content.Intent accountsettingsIntent = citrix.android.content.Intent.createObject(context, PreferencesActivity.class);
        citrix.android.content.Intent.setFlags(accountsettingsIntent, android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        citrix.android.content.Intent.setAction(accountsettingsIntent, ACTION_LAUNCH_DISABLE_FEATURE_SETTING);
        citrix.android.content.Context.startActivity(context, accountsettingsIntent);
    }
    public static class About extends PreferenceFragment
    {
        public final static String NAME = "com.pelvaro.browser.PreferencesActivity$About";
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            // The cast means these fragments can only be hosted by PreferencesActivity.
            m_prefsActivity = (PreferencesActivity) activity;
        }


        @Override
        public void ctx_onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.ctx_onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e){}
        }


        /**
         * On resume this fragment's screen becomes the one the activity watches, and the listener
         * is registered. On pause the listener is unregistered from whatever screen the activity
         * holds at that moment.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.aboutdialog, null);
            TextView aboutText = (TextView) citrix.android.view.View.findViewById(root, R.id.aboutText);
            if (aboutText != null)
            {
                aboutText.setText(AboutDialogPreference.getFormatedCrForAndroidWithVersion(getActivity()));
            }

            TextView appDescription = (TextView) citrix.android.view.View.findViewById(root, R.id.copyRightDesc);
            if (appDescription != null)
            {
                appDescription.setText(R.string.copyRightDesc);
            }

            TextView appCopyRightLink = (TextView) citrix.android.view.View.findViewById(root, R.id.copyRightLink);
            // LinkMovementMethod makes the links in this text clickable.
            appCopyRightLink.setMovementMethod(LinkMovementMethod.getInstance());
            return root;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Shows the bundled legal notice HTML asset in a WebView, with the same resume and pause
     * listener handling as About.
     */
    public static class LegalNotices extends PreferenceFragment
    {
        public final static String NAME = "com.pelvaro.browser.PreferencesActivity$LegalNotices";
        private final static String LEGAL_NOTICE_HTML_FILE_URI =  "file:///android_asset/legal_notice_license.htm";
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void ctx_onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.ctx_onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e){}
        }

        @Override
        public void onResume()
        {
            super.onResume();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.legal_notices_dialog, container, false);
            WebView legalnoticeWeb = (WebView) citrix.android.view.View.findViewById(root,R.id.web_view);
            legalnoticeWeb.getSettings().setSupportZoom(false);
            // Consuming every long press stops the WebView's default long-press handling, such as
            // text selection.
            legalnoticeWeb.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    return true;
                }
            });
            citrix.android.webkit.WebView.loadUrl(legalnoticeWeb, LEGAL_NOTICE_HTML_FILE_URI);
            // A color of 0 is fully transparent, so the layout background shows behind the page;
            // the view is also drawn in a software layer.
            legalnoticeWeb.setBackgroundColor(0);
            legalnoticeWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            return root;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Shows the privacy policy from the privacy_policy_html_file_url string when a network is
     * available. Otherwise it shows a message that contains that URL in place of the WebView.
     */
    public static class PrivacyPolicy extends PreferenceFragment
    {
        public final static String NAME = "com.pelvaro.browser.PreferencesActivity$PrivacyPolicy";
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void ctx_onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.ctx_onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e){}
        }

        @Override
        public void onResume()
        {
            super.onResume();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.legal_privacy_policy_dialog, container, false);

            final WebView privacyWebView = (WebView) citrix.android.view.View.findViewById(root, R.id.web_view);
            if (Util.isNetworkAvailable(PrivacyPolicy.this.getActivity()))
            {
                // Wide viewport with overview mode loads the page zoomed out to its full width.
                // Pinch zoom stays enabled while Util.setDisplayZoomControls is asked to hide the
                // on-screen zoom buttons.
                WebSettings privacyPolicysettings = privacyWebView.getSettings();
                privacyPolicysettings.setSupportZoom(true);
                privacyPolicysettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                privacyPolicysettings.setUseWideViewPort(true);
                privacyPolicysettings.setLoadWithOverviewMode(true);
                privacyPolicysettings.setBuiltInZoomControls(true);
                Util.setDisplayZoomControls(privacyPolicysettings, false);
                privacyWebView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return true;
                    }
                });
                citrix.android.webkit.WebView.loadUrl(privacyWebView, getString(R.string.privacy_policy_html_file_url));
                citrix.android.webkit.WebView.setWebViewClient(privacyWebView, new WebViewClient()
                {
                    // A progress indicator covers each page load, from onPageStarted until
                    // onPageFinished.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        super.onPageStarted(view, url, favicon);
                        ProgressFragment.showProgress(PrivacyPolicy.this.getActivity(), getString(R.string.strLoading));
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        ProgressFragment.stopProgress(PrivacyPolicy.this.getActivity());
                    }

                    // http and https links return false, so the WebView loads them itself. Any
                    // other scheme, such as a mailto: link, is parsed as an intent URI and
                    // restricted to the BROWSABLE category. Its component and selector are cleared
                    // so only handlers that declare themselves browsable can receive it, and the
                    // result of Util.startActivity tells the WebView whether the link was taken
                    // over. A URI that cannot be parsed returns false.
                    @Override
                    public boolean ctx_shouldOverrideUrlLoading(WebView view, String url)
                    {
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        boolean bExternalScheme = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                        if ( !bExternalScheme )
                        {
                            try
                            {
                                android.content.Intent intent = citrix.android.content.Intent.parseUri(uri.toString(), 0);
                                intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                return Util.startActivity(intent, PrivacyPolicy.this.getActivity());
                            }
                            catch (URISyntaxException e)
                            {
                                Log.d(TAG, "Failed to parse uri: " + e.getLocalizedMessage());
                                return false;
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                });
                privacyWebView.setBackgroundColor(0);
                privacyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            else
            {
                TextView textView = (TextView)citrix.android.view.View.findViewById(root, R.id.privacy_policy_text_view);
                // The network-unavailable message is formatted with the policy URL as its
                // argument.
                textView.setText(String.format(citrix.android.app.Activity.getResources(getActivity())
                    .getString(R.string.privacy_policy_network_unavailable), getString(R.string.privacy_policy_html_file_url)));
                privacyWebView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
            return root;
        }

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }
    }

    /**
     * Loads the advanced options from XML and wires the manage-data and home page rows to their
     * fragments. It also sets the popup switch from the application and shows the current home
     * page title, read through a cursor loader.
     */
    public static class AdvancedOptions extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
        public final static String NAME = "com.pelvaro.browser.PreferencesActivity$AdvancedOptions";
        private PreferencesActivity m_prefsActivity;
        DualTextCustomPreference mHomePagePreference;
        private final int LOADER_ID = 121;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_advancedoptions);
            // Each helper removes its preference only if the XML defines it. Once removed,
            // onSharedPreferenceChanged no longer finds that key in this screen, so its branch
            // does not run while this screen is the watched one.
            hideEnableAcceleration();
            hidePrivateBrowsing();
            
            // The manage-data preference is stored on the activity; setFragment makes a click open
            // ClearDataFragment, which isValidFragment accepts.
            m_prefsActivity.mCleardataPreference = (Preference) getPreferenceManager().findPreference(getString(R.string.manageDataPreferenceKey));
            m_prefsActivity.mCleardataPreference.setFragment(ClearDataFragment.NAME);
            mHomePagePreference = (DualTextCustomPreference)getPreferenceManager().findPreference(getString(R.string.SetHomePageKey));
            mHomePagePreference.setFragment(HomePageSettingFragment.NAME);

            //set popup tickbox
            MobileBrowserApplication context = (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext();
            CtxSwitchPreference preference = (CtxSwitchPreference) getPreferenceManager()
                    .findPreference(getString(R.string.DisablePopupKey));
            if (null != context)
            {
                // The switch means "disable popups", so it shows the inverse of isPopupEnabled;
                // when the application context is null, the switch keeps its stored state.
                preference.setChecked(!context.isPopupEnabled());
            }
            // LOADER_ID keys this home page query in the fragment's LoaderManager; onCreateLoader
            // does not look at the id.
            getLoaderManager().initLoader(LOADER_ID,null,this);
        }

        private void hideEnableAcceleration()
        {
            Preference accelerationPreference = (Preference) getPreferenceManager()
                    .findPreference(getString(R.string.EnableHardwareAccelerationKey));
            if (null != accelerationPreference)
                getPreferenceScreen().removePreference(accelerationPreference);
        }

        private void hidePrivateBrowsing()
        {
            Preference privatebrowsingPreference = (Preference) getPreferenceManager()
                    .findPreference(getString(R.string.EnablePrivateBrowsingKey));
            if (null != privatebrowsingPreference)
                getPreferenceScreen().removePreference(privatebrowsingPreference);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            m_prefsActivity.setFragmentPreferenceScreen(getPreferenceScreen());
            m_prefsActivity.setSharedPreferencesChangeListener();
            
    		// In single-pane mode the container's padding is removed so the fragment fills it edge
    		// to edge.
    		if(m_prefsActivity.mSinglePane){
    			ViewGroup parent = (ViewGroup)getView().getParent();
    			parent.setPadding(0, 0, 0, 0);
    		}
        }
        

        @Override
        public void onPause()
        {
            super.onPause();
            m_prefsActivity.removeSharedPreferencesChangeListener();
        }

        /**
         * Queries bookmark rows whose isHomePage column equals 1, using the bookmark projection
         * and no sort order.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            return CursorLoader.createObject(m_prefsActivity,BookmarkAndFeatureContentProvider.CONTENT_URI,BookmarkAndFeatureContentProvider.BookmarksProjection, "isHomePage = ?",new String[]{Long.toString(1)},null);
        }

        /**
         * Only the first row is used. With a null cursor or no rows, the title falls back to the
         * default summary string.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            HomePageInfo homePage = null;
            if ((null != data) && data.moveToFirst())
            {
                homePage = new HomePageInfo(data);
            }
            if(null != homePage)
            {
                mHomePagePreference.setTitleText(homePage.getTitle());
            }
            else
            {
               mHomePagePreference.setTitleText(getString(R.string.home_preference_default_summary));
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            Log.d("","");
        }
    }

    /**
     * Only keys whose preference exists in m_prefScreen are handled; an unrelated key or a
     * preference that is not found is ignored. The popup switch is inverted: checked means popups
     * are disabled, so enablePopup receives the opposite value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        final Preference preference;
        if (null != (preference = m_prefScreen.findPreference(key)))
        {
            if (key.equals(citrix.android.preference.PreferenceActivity.getString(this,R.string.DisablePopupKey)))
            {
                if (getTwoStatePreferenceChecked(preference))
                {
                    enablePopup(false);
                }
                else
                {
                    enablePopup(true);
                }
            }
            else if (key.equals(citrix.android.preference.PreferenceActivity.getString(this,R.string.EnablePrivateBrowsingKey)))
            {
                if (getTwoStatePreferenceChecked(preference))
                {
                    WebViewActivity.getBrowserApplication().writePrivateBrowsing(true);
                }
                else
                {
                    WebViewActivity.getBrowserApplication().writePrivateBrowsing(false);
                }
            }
            else if(key.equals(citrix.android.preference.PreferenceActivity.getString(this,R.string.EnableHardwareAccelerationKey)))
            {
                if (getTwoStatePreferenceChecked(preference))
                {
                    enableHardwareAcceleration(true);
                }
                else
                {
                    enableHardwareAcceleration(false);
                }
            }
        }

    }

    private void enableHardwareAcceleration(boolean isSet){
        // write hardware accelearation option to browser
        WebViewActivity.getBrowserApplication().writeHardwareAcceleration(isSet);
    }

    private void enablePopup(boolean isSet)
    {
        // write popup option to browser
        Util.enablePopups(isSet);
        WebViewActivity.getBrowserApplication().writePopupOption(isSet);
        // The analytics dimension receives the inverse of isSet in upper case, so isSet false
        // sends "TRUE".
        AnalyticsHelper.updateCustomDimension(this, 22, String.valueOf(!isSet).toUpperCase(Locale.ENGLISH));
    }

    /**
     * Called from a fragment's onResume; the last screen set here is used for key lookups and for
     * registering and unregistering the listener.
     */
    public void setFragmentPreferenceScreen(PreferenceScreen ps)
    {
        this.m_prefScreen = ps;
    }

    /**
     * Does nothing when no screen is set or when the screen has no SharedPreferences;
     * removeSharedPreferencesChangeListener follows the same rule.
     */
    public void setSharedPreferencesChangeListener()
    {
        if (null != m_prefScreen)
        {
            SharedPreferences sp = m_prefScreen.getSharedPreferences();
            if (null != sp)
                sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    void removeSharedPreferencesChangeListener()
    {
        if (null != m_prefScreen)
        {
            SharedPreferences sp = m_prefScreen.getSharedPreferences();
            if (null != sp)
                sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * SwitchPreference is checked first because it is itself a TwoStatePreference, and its
     * isChecked is read directly. Other two-state preferences go through
     * Util.getSwitchPreferenceState, and any other type counts as unchecked.
     */
    private static boolean getTwoStatePreferenceChecked(Preference preference)
    {
        if(preference instanceof  SwitchPreference) {
            return ((SwitchPreference) preference).isChecked();
        }
        if(preference instanceof TwoStatePreference){
            return Util.getSwitchPreferenceState((TwoStatePreference)preference);
        }
        return false;
    }

    /**
     * The ClearDataFragment enables user to manage some of the cached data stored in the application
     */
    public static class ClearDataFragment extends PreferenceFragment implements View.OnClickListener
    {
        /**
         * Each row opens a confirmation dialog, and the chosen data is cleared only when the
         * positive button is pressed.
         */
        public final static String NAME = "com.pelvaro.browser.PreferencesActivity$ClearDataFragment";
        private TextView mClearHistory;
        private TextView mClearCache;
        private TextView mClearCookies;
        private TextView mClearUsernamePsswd;
        private TextView mClearAllData;
        private PreferencesActivity m_prefsActivity;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void ctx_onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.ctx_onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e){}
        }


        @Override
        public void onResume()
        {
            // Unlike the other fragments, this one neither hands its screen to the activity nor
            // registers the listener.
            super.onResume();
            if(m_prefsActivity.mSinglePane){
                ViewGroup parent = (ViewGroup)getView().getParent();
                parent.setPadding(0, 0, 0, 0);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.clear_data, container, false);
            mClearHistory = (TextView) citrix.android.view.View.findViewById(root, R.id.clearHistory);
            mClearCache = (TextView) citrix.android.view.View.findViewById(root, R.id.clearCache);
            mClearCookies = (TextView) citrix.android.view.View.findViewById(root, R.id.clearCookies);
            mClearUsernamePsswd = (TextView) citrix.android.view.View.findViewById(root, R.id.clearUsernamePassword);
            mClearAllData = (TextView) citrix.android.view.View.findViewById(root, R.id.clearAllData);

            mClearCache.setOnClickListener(this);
            mClearCookies.setOnClickListener(this);
            mClearHistory.setOnClickListener(this);
            mClearUsernamePsswd.setOnClickListener(this);
            mClearAllData.setOnClickListener(this);
            root.setBackgroundColor(getResources().getColor(R.color.header_background));
            return root;
        }
        @Override
        public void onClick(View v)
        {
            // Every case builds its warning the same way, inserting the lower-cased row title into
            // popup_general_warning, and then logs the alert. For example, a title of "Clear
            // cache" fills the placeholder with "clear cache".
            switch (v.getId())
            {
                case R.id.clearHistory:
                    //clear history
                    String clearHistoryTitle = getString(R.string.clearHistory);
                    String clearHistoryMessage = String.format(getString(R.string.popup_general_warning), clearHistoryTitle.toLowerCase(Locale.getDefault()));
                    createDialog(v.getId(), clearHistoryTitle, clearHistoryMessage);
                    UserAlert.logAlertDialog(R.string.clearHistory);
                    break;
                case R.id.clearCache:
                    //clear cache
                    String clearCacheTitle = getString(R.string.clearCache);
                    String clearCacheMessage = String.format(getString(R.string.popup_general_warning), clearCacheTitle.toLowerCase(Locale.getDefault()));
                    createDialog(v.getId(), clearCacheTitle, clearCacheMessage);
                    UserAlert.logAlertDialog(R.string.clearCache);
                    break;
                case R.id.clearCookies:
                    //clear cookies
                    String clearCookiesTitle = getString(R.string.clearCookies);
                    String clearCookiesMessage = String.format(getString(R.string.popup_general_warning), clearCookiesTitle.toLowerCase(Locale.getDefault()));
                    createDialog(v.getId(), clearCookiesTitle, clearCookiesMessage);
                    UserAlert.logAlertDialog(R.string.clearCookies);
                    break;
                case R.id.clearUsernamePassword:
                    //clear usernamepsswd
                    String clearUserNamePasswordTitle = getString(R.string.clearUsernamePasswrd);
                    String clearUserNamePasswordMessage = String.format(getString(R.string.popup_general_warning),clearUserNamePasswordTitle.toLowerCase(Locale.getDefault()));
                    createDialog(v.getId(), clearUserNamePasswordTitle, clearUserNamePasswordMessage);
                    UserAlert.logAlertDialog(R.string.clearUsernamePasswrd);
                    break;
                case R.id.clearAllData:
                    //clear everything
                    String clrrAllTitle = getString(R.string.clearAllData);
                    String clrrAllMessage = String.format(getString(R.string.popup_general_warning), clrrAllTitle.toLowerCase(Locale.getDefault()));
                    createDialog(v.getId(), clrrAllTitle, clrrAllMessage);
                    UserAlert.logAlertDialog(R.string.clearAllData);
                    break;
                default:
                    break;
            }
        }

        /**
         * viewId is captured for the positive button, which maps it to a cleanup call, an
         * analytics event and a confirmation toast.
         */
        public void createDialog(final int viewId, String clearTitle, String clearMessage)
        {
            AlertDialog.Builder clearDataDialog = new AlertDialog.Builder(getActivity());
            clearDataDialog.setMessage(clearMessage);
            clearDataDialog.setPositiveButton(R.string.strClear, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Stays -1 for an id that matches no case, so nothing is cleared and no toast
                    // is shown.
                    int strId = -1;
                    switch (viewId)
                    {
                        case R.id.clearAllData:
                            Cleanup.clearEntireData(citrix.android.app.Activity.getContentResolver(getActivity()));
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearAllData", null, -1,
                                    MobileBrowserApplication.getCurrentApplicationContext());
                            strId = R.string.clrd_all_data;
                            break;
                        case R.id.clearCache:
                            Cleanup.clearEntireCache();
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearCache", null, -1,
                                    MobileBrowserApplication.getCurrentApplicationContext());
                            strId = R.string.clrd_cache;
                            break;
                        case R.id.clearCookies:
                            Cleanup.clearCookies();
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearCookies", null, -1,
                                    MobileBrowserApplication.getCurrentApplicationContext());
                            strId = R.string.clrd_cookies;
                            break;
                        case R.id.clearHistory:
                            Cleanup.clearEntireHistory(citrix.android.app.Activity.getContentResolver(getActivity()));
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearHistoy", null, -1,
                                    MobileBrowserApplication.getCurrentApplicationContext());
                            strId = R.string.clrd_history;
                            break;
                        case R.id.clearUsernamePassword:
                            Cleanup.clearEntireFormData();
                            AnalyticsHelper.sendEvent("SettingScreenEvents", "ClearUsernameAndPassword", null, -1,
                                    MobileBrowserApplication.getCurrentApplicationContext());
                            strId = R.string.clrd_username_psswd;
                            break;
                        default:
                            break;
                    }
                    if(strId > 0)
                    {
                        UserAlert.showToast(m_prefsActivity, strId);
                    }
                }
            });
            clearDataDialog.setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            AlertDialog mClearData = clearDataDialog.create();
            mClearData.show();
        }
    }

    /**
     * Edits the home page bookmark. The loader fills the title and URL fields, records their
     * values and locks the fields when the bookmark is set by policy. onPause compares the fields
     * with those values and then creates, updates or deletes the home page.
     */
    public static class HomePageSettingFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor>{
        private EditTextWithClearButton mTitleText;
        private EditTextWithClearButton mUrlText;
        private PreferencesActivity     m_prefsActivity;
        public final static String NAME = "com.pelvaro.browser.PreferencesActivity$HomePageSettingFragment";
        /**
         * Home page row from the last load, or null when none exists; deletion needs its id.
         */
        HomePageInfo    mHomePage;
        private boolean mIsPolicyBookmark;
        /**
         * Field values captured after each load; both stay null until the first load finishes.
         */
        private String mOriginalUrl;
        private String mOriginalTitle;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            m_prefsActivity = (PreferencesActivity) activity;
        }

        @Override
        public void ctx_onActivityCreated(Bundle savedInstanceState)
        {
            try
            {
                super.ctx_onActivityCreated(savedInstanceState);
            }
            catch (RuntimeException e){}
            // The loader starts here, after onCreateView has created the two text fields that
            // onLoadFinished fills.
            getLoaderManager().initLoader(0,null,this);
        }


        @Override
        public void onResume()
        {
            super.onResume();
            if(m_prefsActivity.mSinglePane){
                ViewGroup parent = (ViewGroup)getView().getParent();
                parent.setPadding(0, 0, 0, 0);

            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.sethomepage_fragment, container, false);
            mTitleText = (EditTextWithClearButton) citrix.android.view.View.findViewById(root, R.id.homepage_title);
            mUrlText = (EditTextWithClearButton) citrix.android.view.View.findViewById(root, R.id.homepage_url);
            return root;
        }

        /**
         * Writes nothing when the bookmark is set by policy, when no load has finished yet
         * (mOriginalUrl is null) or when neither field differs from the loaded values. With both
         * fields non-empty, the home page is written. With both empty, the existing home page is
         * deleted by its id, but only if one was loaded. For example, clearing only the URL of a
         * page titled "News" leaves one field filled, so nothing is written.
         */
        @Override
        public void onPause(){
            super.onPause();
            boolean  isTitleExists = !TextUtils.isEmpty(mTitleText.getText());
            boolean  isUrlExists = !TextUtils.isEmpty(mUrlText.getText());
            boolean updated = isTitleExists && isUrlExists;
            boolean delete = (TextUtils.isEmpty(mTitleText.getText()) && TextUtils.isEmpty(mUrlText.getText()));
            final boolean isBookmarkEdited  = (null!=mOriginalUrl) && (!mOriginalUrl.equals(mUrlText.getText().toString()) || !(mOriginalTitle.equals(mTitleText.getText().toString())));
                // Update only if data has changed and is not set by policy
            if(!mIsPolicyBookmark && isBookmarkEdited )
            {
                if (updated)
                {
                    // The write passes both texts and false as the last argument; the delete below
                    // passes true and gives execute the home page id.
                    HomePageUpdater homePage = new HomePageUpdater(citrix.android.preference.PreferenceActivity.getApplicationContext(m_prefsActivity), null, mTitleText.getText().toString(), mUrlText.getText().toString() , null, false);
                    homePage.execute(new String[]{});

                    // The new URL is also reported to analytics.
                    AnalyticsHelper.sendUrlGaEvent(mUrlText.getText().toString(), citrix.android.app.Activity.getApplicationContext(getActivity()));
                }
                else if(delete && null != mHomePage){
                    HomePageUpdater homePage = new HomePageUpdater(citrix.android.preference.PreferenceActivity.getApplicationContext(m_prefsActivity), null, mTitleText.getText().toString(), mUrlText.getText().toString(), null, true);
                    homePage.execute(new String[]{Long.toString(mHomePage.getId())});
                }
            }
        }
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            return CursorLoader.createObject(m_prefsActivity,BookmarkAndFeatureContentProvider.CONTENT_URI,BookmarkAndFeatureContentProvider.BookmarksProjection, "isHomePage = ?",new String[]{Long.toString(1)},null);
        }
        /**
         * Loaded values go into the fields before the originals are read back from them. With no
         * home page, both originals become empty strings, so any typed text counts as an edit.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
        {
            mHomePage = null;
            if ((null != cursor) && cursor.moveToFirst())
            {
                mHomePage = new HomePageInfo(cursor);
            }

            mTitleText.setClearIconVisible(false);
            mUrlText.setClearIconVisible(false);
            if(null != mHomePage )
            {
                mTitleText.setText(mHomePage.getTitle());
                mUrlText.setText(mHomePage.getUrl());
                mIsPolicyBookmark = mHomePage.isSetByPolicy();
                if(mIsPolicyBookmark){
                    mTitleText.setEnabled(false);
                    mUrlText.setEnabled(false);
                }
            }
            mOriginalTitle =  mTitleText.getText().toString();
            mOriginalUrl =  mUrlText.getText().toString();
        }
        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
        }

    }

}
