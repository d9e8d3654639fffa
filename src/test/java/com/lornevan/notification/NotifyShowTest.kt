/*
 * Checks the NotifyShow receiver under Robolectric: store writes a notification's JSON into
 * Notification.prefs under its id, and receive delivers an intent carrying that id as the
 * NotificationInfo extra. Assertions then read what the shadow NotificationManager posted. The
 * cases cover channel and text, removal of the stored entry, a style's custom layout,
 * per-notification tap content, the icon fallback and an id with nothing stored.
 */
package com.lornevan.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyShowTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * more is spliced in just before the closing brace, so it must start with a comma; the default
     * icon is a framework drawable in package:type/name form.
     */
    private fun store(id: Int, style: String = "", more: String = "", icon: String = "android:drawable/ic_dialog_info") {
        Notification.prefs(context).edit().putString(id.toString(),
            """{"id":$id,"title":"Ahoy","message":"Your ship is back","smallIconName":"$icon","styleName":"$style"$more}"""
        ).commit()
    }

    private fun receive(id: Int) = NotifyShow().onReceive(context, Intent(context, NotifyShow::class.java).putExtra("NotificationInfo", id))

    @Test
    fun storedNotificationIsPostedOnGamesChannelAndRemoved() {
        store(7)
        receive(7)
        val posted = shadowOf(manager).getNotification(7)
        assertEquals("Games", posted.channelId)
        assertEquals("Ahoy", posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
        assertEquals("Your ship is back", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        assertNull(Notification.getNotificationsFromPrefsById(context, "7"))
    }

    @Test
    fun styledNotificationCarriesMessageInCustomView() {
        store(8, "psv_notify_big")
        receive(8)
        val view = shadowOf(manager).getNotification(8).contentView.apply(context, null)
        assertEquals("Your ship is back", view.findViewById<android.widget.TextView>(R.id.psv_notify_big_text).text.toString())
    }

    @Test
    fun eachNotificationTapCarriesItsOwnContent() {
        store(7, more = ",\"url\":\"https://example.com/port\",\"intentInfo\":\"reward=gold\"")
        store(8, more = ",\"url\":\"https://example.com/port\",\"intentInfo\":\"reward=gems\"")
        receive(7)
        receive(8)
        // tap(7) and tap(8) must differ, so each notification's content PendingIntent keeps its
        // own intentInfo.
        fun tap(id: Int) = shadowOf(shadowOf(manager).getNotification(id).contentIntent).savedIntent.getStringExtra("IntentNotifyContent")
        assertEquals("reward=gold", tap(7))
        assertEquals("reward=gems", tap(8))
    }

    @Test
    fun unknownSmallIconFallsBackToTheAppIcon() {
        // Sets a known app icon so that the fallback for an unknown icon name can be compared.
        context.applicationInfo.icon = android.R.drawable.sym_def_app_icon
        store(6, icon = "no_such_icon")
        receive(6)
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(manager).getNotification(6).smallIcon.resId)
    }

    @Test
    fun nothingStoredPostsNothing() {
        receive(9)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
