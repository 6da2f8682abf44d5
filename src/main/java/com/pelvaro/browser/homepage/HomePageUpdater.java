/*
 * Runs a home-page change off the main thread and reports it on the main thread. doInBackground
 * first records the current home page. It then either removes the bookmark whose id arrives as the
 * first argument, or sets the constructor's url as a home page chosen by the user and reads it
 * back. onPostExecute compares that result with the recorded one to pick the analytics event and
 * toast message, and hands a newly set home page to the callback.
 */
package com.pelvaro.browser.homepage;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.browser.R;
import com.pelvaro.browser.UserAlert;
import com.pelvaro.browser.analytics.AnalyticsHelper;

public class HomePageUpdater extends AsyncTask<String, Void, HomePageInfo>
{
    final String TAG = HomePageUpdater.class.getName();

    private Context mContext = null;

    private String mLabel = null;

    private String mURL = null;

    private byte[] mFavIcon = null;

    private HomePageInfo mHomePageInfo;

    boolean mIsBookMark = false;

    private boolean mIsDeleteRequest;

    IHomePageUpdaterCallback mCallBack = null;

    public interface IHomePageUpdaterCallback
    {
        public void onHomePageUpdated(HomePageInfo homePageInfo);
    }

    public HomePageUpdater(Context context, IHomePageUpdaterCallback callback,
        String label, String url, byte[] favIcon, boolean isDeleteRequest)
    {
        mContext = context;
        mLabel = label;
        mURL = url;
        mFavIcon = favIcon;
        mCallBack = callback;
        mIsDeleteRequest = isDeleteRequest;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected HomePageInfo doInBackground(String... uris)
    {
        HomePageInfo hpNew = null;
        boolean isHomePageSet = false;

        // Read before any change so onPostExecute can tell a first-time set from a replacement.
        mHomePageInfo = HomePageProviderHelper.getHomePage(citrix.android.content.Context.getContentResolver(mContext));

        if (mIsDeleteRequest == true)
        {
            // For a delete, uris[0] must hold a numeric row id, since Long.parseLong throws
            // otherwise. Label, url and favicon are not used on this path.
            HomePageProviderHelper.removeBookmark(citrix.android.content.Context.getContentResolver(mContext), Long.parseLong(uris[0]));
            return null;
        }

        isHomePageSet = HomePageProviderHelper.insertOrUpdateHomePage(citrix.android.content.Context.getContentResolver(mContext),
            mLabel, mURL, mFavIcon, false);

        // On failure null is returned, which onPostExecute reports as a failed set.
        if (isHomePageSet)
        {
            hpNew = HomePageProviderHelper.getHomePage(citrix.android.content.Context.getContentResolver(mContext));
        }

        return hpNew;
    }

    @Override
    protected void onPostExecute(HomePageInfo homePageInfo)
    {
        int messageID = R.string.home_page_updated;
        boolean homePageSet = false;
        // A delete keeps the generic updated message and reports the custom dimension as NotSet.
        if (mIsDeleteRequest)
        {
            AnalyticsHelper.sendEvent("HomePageEvents",
                "HomePageCleared", null, -1, mContext);
        }
        else if (homePageInfo == null)
        {
            messageID = R.string.set_homepage_failed;
            AnalyticsHelper.sendEvent("HomePageEvents", "HomePageSet",
                                      "Failure", -1, mContext);
        }
        else
        {
            homePageSet = true;
            String status = null;
            // A null earlier home page means none existed before this run, so the added message
            // replaces the generic one.
            if (mHomePageInfo == null)
            {
                // Home Page is Set for first time
                status = "Success";
                AnalyticsHelper
                .sendEvent("HomePageEvents", "HomePageSet", status, -1, mContext);
                messageID = R.string.home_page_added;
            }
            else
            {
                // Home Page Updated
                status = "Success";
                AnalyticsHelper
                .sendEvent("HomePageEvents", "HomePageUpdated", status, -1, mContext);
            }

            // The callback runs only after a successful set, never for deletes or failures.
            if (mCallBack != null)
            {
                mCallBack.onHomePageUpdated(homePageInfo);
            }
        }

        if(homePageSet)
        {
            AnalyticsHelper.updateCustomDimension(mContext, 21,
                    homePageInfo.isSetByPolicy() ?  "SetByPolicy" : "SetByUser");
        }
        else
        {
            AnalyticsHelper.updateCustomDimension(mContext, 21,
                    "NotSet");
        }

        UserAlert.showToast(citrix.android.content.Context.getApplicationContext(mContext), messageID);
    }
}
