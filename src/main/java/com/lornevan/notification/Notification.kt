package com.lornevan.notification

import android.content.Context
import com.google.gson.Gson

/**
 * The notifications the game stores: one JSON record of [NotificationInfo] a notification,
 * kept in SharedPreferences under its id.
 */
object Notification {
    /**
     * The one file for all records; NotificationInfo.onShown removes from the same file.
     */
    internal fun prefs(context: Context) = context.getSharedPreferences("NotificationPlugin", Context.MODE_PRIVATE)

    /**
     * Returns the stored notification with this id, or null when none is stored.
     */
    @JvmStatic
    fun getNotificationsFromPrefsById(context: Context, id: String): NotificationInfo? =
        prefs(context).getString(id, null)?.let { Gson().fromJson(it, NotificationInfo::class.java) }
}
