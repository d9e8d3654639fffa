package com.lornevan.notification

import android.content.Context

/**
 * One stored notification, as [NotifyShow] shows it.
 */
class NotificationInfo(
    val id: Int = 0,
    val title: String = "",
    val message: String = "",
    val url: String = "",
    val intentInfo: String = "",
    val smallIconName: String = "",
    val visibleIcon: Int = 0,
    val styleName: String = "",
    val backgroundName: String = "",
    val sound: Int = 0
) {
    /**
     * Called once the notification is posted: the stored record is removed.
     */
    fun onShown(context: Context) {
        // The key is the Int id as text, as getNotificationsFromPrefsById looks it up; apply
        // writes in the background.
        Notification.prefs(context).edit().remove(id.toString()).apply()
    }
}
