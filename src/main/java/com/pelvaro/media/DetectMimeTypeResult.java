/*
 * Holds what a MIME type check found for a URL: the final URL, the detected content type and a map
 * of header entries. The setters let fields be changed after construction, and getHeader returns
 * the same map that setCookie writes into.
 */
package com.pelvaro.media;

import java.util.HashMap;
import java.util.Map;

public class DetectMimeTypeResult
{
	/** Mime Type result of media after detect. */
	private String mMimeType;

	/** Redirect URL */
	private String mFinalUrl;

	/**
	 * Created with the object so setCookie can add entries with no null check; putting a key that
	 * is already present replaces its earlier value.
	 */
	private Map<String, String> header = new HashMap<String, String>();

	public DetectMimeTypeResult(String url, String contentType) {
        this.mFinalUrl = url;
        this.mMimeType = contentType;
	}

	public String getfinalUrl() {
		return mFinalUrl;
	}

	public String getmimeType() {
		return mMimeType;
	}

    public void setMimeType(String mimetype)
    {
        this.mMimeType = mimetype;
    }

	public void setFinalUrl(String url)
	{
		this.mFinalUrl = url;
	}

	public void setCookie(String key, String value)
	{
        this.header.put(key, value);
	}

	public Map<String, String> getHeader()
	{
		return this.header;
	}
}
