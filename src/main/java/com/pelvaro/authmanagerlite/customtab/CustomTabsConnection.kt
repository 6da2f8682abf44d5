package com.pelvaro.authmanagerlite.customtab

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

/**
 * A wrapper of CustomTabsServiceConnection that notifies the provided
 * [connectionCallback] whenever [onCustomTabsServiceConnected] and [onServiceDisconnected]
 * events occur. The [connectionCallback] is held in a [WeakReference]; the callback functions
 * will not be invoked if it is garbage collected.
 */
class CustomTabsConnection(connectionCallback: CustomTabsConnectionCallback) : CustomTabsServiceConnection() {

	/**
	 * Weak, so this connection does not keep the callback's owner alive. Once it is collected,
	 * connect and disconnect events are silently dropped.
	 */
	private var callbackRef: WeakReference<CustomTabsConnectionCallback> = WeakReference(connectionCallback)

	override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
		callbackRef.get()?.onTabsServiceConnected(client)
	}

	override fun onServiceDisconnected(name: ComponentName?) {
		callbackRef.get()?.onTabsServiceDisconnected()
	}

}
