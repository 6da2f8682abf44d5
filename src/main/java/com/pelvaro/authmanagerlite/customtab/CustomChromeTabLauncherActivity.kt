/*
 * Runs one sign-in step in a custom tab and reports the result on EventBus as either a DS auth
 * token event or an OIDC code event. On creation the auth URI, auth type and store URL come from
 * intent extras or saved state, and the activity closes if any of them is missing. The first
 * resume opens the tab. The next resume treats the intent's data URI as the result, publishes
 * success or cancellation and finishes. Two flags, kept in saved state, record progress so
 * recreation neither reopens the tab nor drops the result.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.browser.customtabs.CustomTabsIntent
import citrix.android.content.Intent as CitrixIntent
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.AuthEvents.EventDSAuthTokenFetchFailure
import com.pelvaro.authmanagerlite.common.AuthEvents.EventDSAuthTokenFetchSuccess
import com.pelvaro.authmanagerlite.common.AuthEvents.EventOIDCCodeFetchFailure
import com.pelvaro.authmanagerlite.common.AuthEvents.EventOIDCCodeFetchSuccess
import com.pelvaro.authmanagerlite.common.EventBus
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser
import com.pelvaro.authmanagerlite.data.model.AuthType

class CustomChromeTabLauncherActivity : CCTabsLauncherBaseActivity(),
    AMLKoinComponent, CustomTabCallback {

    private val TAG2 = "CustomChromeTabLauncherActivity"
    private val KEY_AUTH_STARTED = "authStarted"
    private val KEY_AUTH_FINISHED = "authFinished"

    private lateinit var authUri : Uri
    private lateinit var authType: AuthType
    private lateinit var storeUrl: String
    /**
     * Set once the tab is launched, so a later resume means the user has come back from the tab.
     */
    private var authStarted = false
    /**
     * Set once a result is published, so ctx_onDestroy does not publish a second, cancelling
     * event.
     */
    private var authFinished = false

    private fun launchCustomTab(uri: Uri) {
        val customTabsIntent = CustomTabsIntent.Builder(customTabActivityHelper.session).setShowTitle(false).build()
        // Passes the auth type, store URL and a WebViewIntentLauncher to the helper along with the
        // tab intent.
        customTabActivityHelper.openCustomTab(getLaunchUrl(), this, customTabsIntent, uri, authType, WebViewIntentLauncher(), storeUrl)
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.also { savedState ->
            authStarted = savedState.getBoolean(KEY_AUTH_STARTED, false)
            authFinished = savedState.getBoolean(KEY_AUTH_FINISHED, false)
            // Reads the keys written by ctx_onSaveInstanceState, so restored values come only from
            // a previous save of this activity.
            authUri = savedState.getParcelable<Parcelable>(EXTRA_AUTH_URI) as Uri
            authType = savedState.getSerializable(EXTRA_AUTH_TYPE) as AuthType
            storeUrl = savedState.getString(EXTRA_STORE_URL)!!
        }
    }

    private fun publishCancelResult(dsAuth: Boolean) {
        // The auth type picks the event family: DSAUTH gets the DS token failure, and any other
        // type gets the OIDC code failure.
        if (dsAuth)
            EventBus.publish(EventDSAuthTokenFetchFailure(LoginCancelledByUser("Login cancelled by user...")))
        else
            EventBus.publish(EventOIDCCodeFetchFailure(LoginCancelledByUser("Login cancelled by user...")))
    }

    override fun ctx_onCreate(savedInstanceState: Bundle?) {
        super.ctx_onCreate(savedInstanceState)
        // On a fresh start, each field is set only if its extra is present, so a missing extra
        // leaves that field uninitialized.
        if (savedInstanceState == null) {
            if (CitrixIntent.hasExtra(getIntent(), EXTRA_AUTH_URI)) {
                authUri = CitrixIntent.getParcelableExtra<Parcelable>(getIntent(), EXTRA_AUTH_URI) as Uri
            }
            if (CitrixIntent.hasExtra(getIntent(), EXTRA_AUTH_TYPE)) {
                authType = CitrixIntent.getSerializableExtra(getIntent(), EXTRA_AUTH_TYPE) as AuthType
            }
            if (CitrixIntent.hasExtra(getIntent(), EXTRA_STORE_URL)) {
                storeUrl = CitrixIntent.getStringExtra(getIntent(), EXTRA_STORE_URL)!!
            }
        } else {
            restoreState(savedInstanceState)
        }

        when {
            ::authUri.isInitialized && ::authType.isInitialized && ::storeUrl.isInitialized -> {
                logger.logInfo(TAG2, "!@ authType $authType")
            }
            else -> {
                logger.logWarning(TAG2, "Unexpected error happened, closing activity")
                finish()
            }
        }
    }

    override fun ctx_onDestroy() {
        super.ctx_onDestroy()
        // Publish error cancel event only if authType intialized and the activity is finishing
        if (!authFinished && ::authType.isInitialized && isFinishing) {
            publishCancelResult(authType == AuthType.DSAUTH)
        }
    }

    override fun ctx_onResume() {
        super.ctx_onResume()
        // Two-step flow: the first resume launches the tab, and the second resume, after returning
        // from the tab, reads the outcome.
        when (authStarted) {
            false -> {
                launchCustomTab(authUri)
                authStarted = true
            }
            true -> {
                authFinished = true
                val dsAuth = (authType == AuthType.DSAUTH)
                // A data URI on the intent is the result. Its full string goes out as the token or
                // code payload, and no URI counts as a cancellation.
                if (CitrixIntent.getData(getIntent()) != null) {
                    logger.logWarning(TAG2, "!@ Fetched data for $authType from webview/chrometabs publishing to listener...")
                    val data = CitrixIntent.getDataString(getIntent())!!
                    if (dsAuth)
                        EventBus.publish(EventDSAuthTokenFetchSuccess(data))
                    else
                        EventBus.publish(EventOIDCCodeFetchSuccess(data))
                } else {
                    logger.logWarning(TAG2, "!@ Failed to fetch data for $authType from webview/chrometabs $authType")
                    publishCancelResult(dsAuth)
                }
                // authFinished is already true here, so the onDestroy that follows publishes
                // nothing more.
                finish()
            }
        }
    }

    override fun ctx_onSaveInstanceState(outState: Bundle) {
        super.ctx_onSaveInstanceState(outState)
        outState.putBoolean(KEY_AUTH_STARTED, authStarted)
        outState.putBoolean(KEY_AUTH_FINISHED, authFinished)
        // Saves all state under the extra names so restoreState can read it back after process
        // death or recreation.
        outState.putParcelable(EXTRA_AUTH_URI, authUri)
        outState.putSerializable(EXTRA_AUTH_TYPE, authType)
        outState.putString(EXTRA_STORE_URL, storeUrl)
    }

    companion object {
        private const val EXTRA_AUTH_URI = "extra_auth_uri"
        private const val EXTRA_AUTH_TYPE = "extra_auth_type"
        private const val EXTRA_STORE_URL = "extra_store_url"

        fun createIntent(context: Context, authUri: Uri?): Intent {
            // Puts the URI in the intent data, not an extra. CLEAR_TOP with SINGLE_TOP send it to
            // an existing instance instead of a new one.
            val intent = CitrixIntent.createObject(context, CustomChromeTabLauncherActivity::class.java)
            CitrixIntent.setData(intent, authUri)
            CitrixIntent.addFlags(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }
    }
}
