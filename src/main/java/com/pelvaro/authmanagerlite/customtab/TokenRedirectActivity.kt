package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import citrix.android.app.Activity
import citrix.android.content.Intent

/**
 * Callback activity that will receive the intent when user is redirected from auth server with access token.
 * It is launched from the login webview once the redirect uri is reached.
 * The uri of the received intent is passed on to CustomChromeTabLauncherActivity.
 */
class TokenRedirectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The URI is passed on unchanged, even when it is null.
        val customIntent = CustomChromeTabLauncherActivity.createIntent(
            this,
            Intent.getData(intent)
        )
        Activity.startActivity(this, customIntent)
        // Finishing keeps this relay activity off the back stack.
        finish()
    }
}
