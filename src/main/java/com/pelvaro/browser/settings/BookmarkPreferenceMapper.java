package com.pelvaro.browser.settings;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped bookmark (or home page) of the exported settings file. The SerializedName keys are
 * the stored format that PreferenceMapper writes on export and reads on import.
 */
public class BookmarkPreferenceMapper
{
    @SerializedName("title")
    private String mTitle;

    @SerializedName("url")
    private String mUrl;

    // Base64 text of the favicon blob
    @SerializedName("favicon")
    private String mFavIcon;

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }

    public String getFavIcon()
    {
        return mFavIcon;
    }

    public void setFavIcon(String favIcon)
    {
        mFavIcon = favIcon;
    }
}
