/*
 * Forwards each Logger2 call straight to the matching android.util.Log priority, passing tag and
 * message through unchanged, with no filtering, buffering or formatting of its own.
 */
package com.pelvaro.authmanagerlite.common.scheduling

import android.util.Log
import com.pelvaro.authmanagerlite.common.logging.Logger2

/**
 * The library's Logger2: writes to the Android log.
 */
class CommonLogger : Logger2 {
    override fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }

    override fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
