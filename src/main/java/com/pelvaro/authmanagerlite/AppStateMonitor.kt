/*
 * Decides the app's background state from the importance Android reports for this process.
 */
package com.pelvaro.authmanagerlite

import android.app.ActivityManager

class AppStateMonitor : AMLKoinComponent, AppStateProvider {
    override fun isAppInBackground(): Boolean {
        val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(runningAppProcessInfo)
        // Any importance other than foreground, including visible, counts as background.
        return runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
