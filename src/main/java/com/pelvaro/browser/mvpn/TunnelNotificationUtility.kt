/*
 * Builds and posts the notification shown when a tunnel session expires and no activity is
 * available to retry in. Tapping it launches TunnelExpiryActivity in a new task with a fixed
 * action string. Its text depends on whether workspace work-profile mode is on. notifyTunnelExpiry
 * builds and posts the notification in one synchronized step under a constant id.
 */
package com.pelvaro.browser.mvpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat

import com.pelvaro.Log
import com.pelvaro.browser.R
import com.pelvaro.mweutils.isWorkspaceWorkProfileMode
import com.pelvaro.util.Util
import com.microsoft.intune.mam.client.app.MAMPendingIntent

/**
 * Helper class to push notifications.
 */
object TunnelNotificationUtility {
    /**
     * Action string set on the tap intent; it is exposed for tests.
     */
    @VisibleForTesting
    const val CLICK_NOTIFICATION_ACTION: String = "tunnel_expiry_click_notification"
    
    @VisibleForTesting
    fun makeTunnelExpiryNotification(context: Context): Notification {
        Log.d(TunnelConstant.TAG, "Making a notification to indicate tunnel expiry")
        val resultIntent = citrix.android.content.Intent.createObject()
        citrix.android.content.Intent.setClass(resultIntent, context, TunnelExpiryActivity::class.java)
        // NEW_TASK is needed because the context passed in may not be an Activity.
        citrix.android.content.Intent.addFlags(resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        citrix.android.content.Intent.setAction(resultIntent, CLICK_NOTIFICATION_ACTION)

        val resources = citrix.android.content.Context.getResources(context)
        val workspaceWorkProfileMode = isWorkspaceWorkProfileMode(context)

        val title = resources.getString(R.string.tunnel_notification_title)

        val notificationBuilder = NotificationCompat.Builder(
            context,
            Util.getDefaultNotificationChannelId()
        ).apply {
            setContentTitle(title)
            // Tapping the notification also dismisses it.
            setAutoCancel(true)
            setSmallIcon(R.mipmap.ic_launcher_round)
            setContentIntent(MAMPendingIntent.getActivity(context, 0, resultIntent, 0))

            // Work-profile mode selects the MWE variant of the content text.
            if (workspaceWorkProfileMode) {
                setContentText(resources.getString(R.string.tunnel_notification_content_MWE))
            } else if (!workspaceWorkProfileMode) {
                setContentText(resources.getString(R.string.tunnel_notification_content))
            }

        }
        return notificationBuilder.build()
    }

    /**
     * Synchronized on this object, so concurrent expiries build and post their notifications one
     * at a time.
     */
    @Synchronized
    fun notifyTunnelExpiry(context: Context) {
        val notification = makeTunnelExpiryNotification(context)
        notifyUser(context, notification)
    }

    @VisibleForTesting
    fun notifyUser(context: Context, notification: Notification) {
        Log.d(TunnelConstant.TAG, "Notifying user of tunnel expiry")
        val notificationManager = citrix.android.content.Context.getSystemService(context, Context.NOTIFICATION_SERVICE) as NotificationManager
        // A fixed id of 2 means each new expiry notification replaces one still showing instead of
        // stacking up.
        val notificationId = 2
        notificationManager.notify(notificationId, notification)
    }
}
