package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import citrix.android.app.Activity
import citrix.android.content.Intent

/**
 * Callback activity that will receive the intent when user is redirected from auth server.
 * The uri of the received intent is passed on to CustomChromeTabLauncherActivity.
 */
class OIDCRedirectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // a) retrieve uri from this intent received
        // b) launch chrome tabs again with this uri
        // c) destroy this activity
        val customIntent = CustomChromeTabLauncherActivity.createIntent(
            this,
            Intent.getData(intent)
        )
        // The URI is forwarded as read, even when the launching intent has no data.
        Activity.startActivity(this, customIntent)
        // Finishing right away keeps this pass-through activity off the back stack.
        finish()
    }
}
