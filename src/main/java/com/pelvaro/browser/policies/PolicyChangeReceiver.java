/*
 * Broadcast receiver that flags the shared PolicyManager as dirty whenever an intent with a
 * non-empty action arrives; intents without an action are only logged.
 */
package com.pelvaro.browser.policies;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import citrixSuper.android.content.BroadcastReceiver;

import com.pelvaro.Log;

public class PolicyChangeReceiver extends BroadcastReceiver {

	private static final String TAG = PolicyChangeReceiver.class.getName();

	public PolicyChangeReceiver() {
		super();
	}

	@Override
	public void ctx_onReceive(Context context, Intent intent) {
		String action = citrix.android.content.Intent.getAction(intent);

		if (!TextUtils.isEmpty(action)) {
			Log.d(TAG, "Policy change broadcast receiver: " + action);
			// The flag is cleared only by a later PolicyManager.getPolicy call that finds account
			// info.
			PolicyManager.getInstance().setPolicyDirty(true);
			return;
		}

		Log.d(TAG, "Empty action");

	}
}
