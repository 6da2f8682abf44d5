/*
 * Holds a single shared set of rules for which hosts may be tunneled. run appends the suffix and
 * route lists read from the internal URL bundle. canTunnel then checks IP literals against the
 * subnets and host names against the suffixes. If the list for a host's kind is empty, every host
 * of that kind is allowed. getInstance keeps the context from its first call.
 */
package com.pelvaro.media.server;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;

import com.pelvaro.media.SubnetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TunnelRules implements Runnable {

	private ArrayList<String> mRouteList;
	private ArrayList<String> mSuffixList;
	private Context mContext;
	private static TunnelRules mTunnelRules = null;
	{
		mRouteList = new ArrayList<String>();
		mSuffixList = new ArrayList<String>();
	}

	private TunnelRules(Context context) {
		super();
		mContext = context;
	}

	public static TunnelRules getInstance(Context context) {
		if (null == mTunnelRules)
			mTunnelRules = new TunnelRules(context);
		return mTunnelRules;
	}

	@Override
	public void run() {
		Bundle bundle = HttpUtils.getInternalURLInfoBundle(mContext);
		if (null != bundle) {
			String[] suffixList = bundle.getStringArray("SuffixList");
			String[] routeList = bundle.getStringArray("RouteList");
			if (null != suffixList)
				mSuffixList.addAll(Arrays.asList(suffixList));
			if (null != routeList)
				mRouteList.addAll(Arrays.asList(routeList));
		}
	}

	public static boolean isIPAddress(String address) {
		Pattern pattern = Pattern.compile(Patterns.IP_ADDRESS.pattern());
		Matcher matcher = pattern.matcher(address);
		// matches() needs the whole string to fit the address pattern, not just a part of it.
		return (matcher.matches()) ? true : false;
	}

	public boolean canTunnel(String hostname) {
		if (TunnelRules.isIPAddress(hostname)) {
			if (mRouteList.isEmpty())
				return true;
			for (String subnet : mRouteList) {
				if (new SubnetUtils(subnet).getInfo().isInRange(hostname))
					return true;
			}
		} else {
			if (mSuffixList.isEmpty())
				return true;
			for (String suffix : mSuffixList) {
				// A suffix counts only after a dot. With "corp.example", "a.corp.example" passes,
				// but "corp.example" itself and "xcorp.example" do not.
				if (hostname.endsWith("." + suffix))
					return true;
			}
		}
		return false;
	}
}
