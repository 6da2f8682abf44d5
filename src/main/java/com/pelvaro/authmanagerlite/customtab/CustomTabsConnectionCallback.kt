package com.pelvaro.authmanagerlite.customtab

import androidx.browser.customtabs.CustomTabsClient

/**
 * Implementations are notified through this callback by a [CustomTabsConnection]
 * with the [CustomTabsClient] instance.
 */
interface CustomTabsConnectionCallback {

	/**
	 * Called when a custom tabs service is connected.
	 */
	fun onTabsServiceConnected(client: CustomTabsClient)

	/**
	 * Called when tabs service was disconnected.
	 */
	fun onTabsServiceDisconnected()

}
