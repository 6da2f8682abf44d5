package com.pelvaro.browser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import citrix.android.content.pm.PackageManager;
import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.Log;

/**
 * Preference that shows the About dialog with the app version and
 * copyright information.
 */
public class AboutDialogPreference extends DialogPreference
{
	private static final String TAG = "AboutDialogPreference";
	private Context m_context;

	@Override
	protected View onCreateDialogView()
	{
		// The themed wrapper is stored in m_context, so the inflater and the formatter below both
		// work from it.
		m_context = ContextThemeWrapper.createObject(m_context, android.R.style.Theme_Holo_Light_Dialog);
		LayoutInflater inflater = (LayoutInflater)citrix.android.content.Context.getSystemService(m_context, Context.LAYOUT_INFLATER_SERVICE);
		View dview = inflater.inflate(R.layout.aboutdialog, null);
		TextView versiondescription = (TextView)citrix.android.view.View.findViewById(dview, R.id.aboutText);
		versiondescription.setText(getFormatedCrForAndroidWithVersion(m_context));
		
		TextView copyRightDesc = (TextView)citrix.android.view.View.findViewById(dview, R.id.copyRightDesc);
		copyRightDesc.setText(R.string.copyRightDesc);

		TextView copyRightLink = (TextView)citrix.android.view.View.findViewById(dview, R.id.copyRightLink);
		// Without LinkMovementMethod, links in this view's text render but do not respond to taps.
		copyRightLink.setMovementMethod(LinkMovementMethod.getInstance());
		return dview;
	}

	public AboutDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_context = context;
	}

	/**
	 * Fills the versionName into the browsernamewithtrademark format string; a format such as "App
	 * %s" with version "1.2" gives "App 1.2". It returns null if the package lookup fails, after
	 * logging the stack trace.
	 */
	public static String getFormatedCrForAndroidWithVersion(Context context)
	{
		String formatedBrowserName = null;
		String version = null;
		try
		{
			android.content.pm.PackageManager pm = citrix.android.content.Context.getPackageManager(context);
			String packageName = citrix.android.content.Context.getPackageName(context);
			PackageInfo pi = PackageManager.getPackageInfo(pm, packageName, 0);
			version = pi.versionName;
			Resources res = citrix.android.content.Context.getResources(context);
			formatedBrowserName = String.format(res.getString(R.string.browsernamewithtrademark), version);
		} catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return formatedBrowserName;
	}
}
