package com.pelvaro.authmanagerlite.sso

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Resolves the name of the current process, or an empty string if it can't be determined.
 */
internal object ProcessNameResolver {

    /**
     * Any failure, such as a failed cast or a null process list, returns "". A missing PID also
     * returns "".
     */
    fun getProcessName(context: Context) = try {
        val myPid = Process.myPid()
        val am = citrix.android.content.Context.getSystemService(context, Context.ACTIVITY_SERVICE) as ActivityManager
        am.runningAppProcesses.find { it.pid == myPid }?.processName ?: ""
    } catch (e: Exception) {
        ""
    }
}
