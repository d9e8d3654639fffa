/*
 * Looks up a stored notification by the integer id carried in a broadcast and posts it to the
 * user. The receiver passes the stored entry to showNotification, which picks the tap target,
 * resolves icons and an optional custom layout from resource names, posts under the entry's own
 * id, then calls onShown. Both the builder and getNotificationManager use the channel id "Games",
 * and the channel is ensured before notify runs. Missing icons, backgrounds or launch targets are
 * logged and skipped rather than aborting the notification.
 */
package com.lornevan.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

/**
 * Receives a broadcast carrying a notification id and shows the stored notification
 */
class NotifyShow : BroadcastReceiver() {

    /**
     * Null context or intent returns silently; any Throwable, including one from showNotification,
     * is caught and logged, so a bad stored entry does not crash the receiver.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return;
        try {
            //receive the desired notification from the storage, by the notification id
            val notificationInfo = intent.extras?.let { extras ->
                val id = extras.getInt("NotificationInfo")
                // The id is turned into a string key for the lookup; getInt yields 0 when the key
                // is absent, so a broadcast without it looks up "0".
                Notification.getNotificationsFromPrefsById(context, id.toString())
            }
            if (notificationInfo != null) {
                showNotification(context, notificationInfo);
            }else{
                // Reached both when the intent has no extras and when the lookup returns null.
                Log.e("Notification plugin", "Notification show onReceive extras is empty")
            }
        } catch (ex: Throwable) {
            Log.e("Notification plugin", "Notification show onReceive error", ex);
        }
    }

    companion object {
        /**
         * Showing notification to the user from the application cache
         */
        fun showNotification(context: Context, notificationInfo: NotificationInfo) {
            val packageName = context.packageName
            val notificationManager = getNotificationManager(context)
            val intent = getTargetIntent(context, notificationInfo.url, packageName, notificationInfo.intentInfo)
            // The notification id doubles as the request code, giving each id its own
            // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one with that
            // id.
            val pendingIntent = PendingIntent.getActivity(context, notificationInfo.id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = NotificationCompat.Builder(context, "Games")
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setContentTitle(notificationInfo.title)
                .setContentIntent(pendingIntent)
                // Android refuses a notification without a small icon, so the app's icon stands
                // in until a named one is found.
                .setSmallIcon(context.applicationInfo.icon)
            val res : Resources = context.resources
            // An empty name skips the lookup and keeps the app icon set above.
            if(notificationInfo.smallIconName.isNotEmpty()){
                try {
                    val smallIcon = res.getIdentifier(notificationInfo.smallIconName, "drawable", packageName)
                    // getIdentifier returns 0 when no resource matches; the app's icon then stays.
                    if(smallIcon != 0){
                        builder.setSmallIcon(smallIcon)
                    }else{
                        Log.i("Notification plugin", "Small icon ${notificationInfo.smallIconName} not found!")
                    }
                }catch(ex: Throwable){
                    Log.e("Notification plugin", "Small icon with name ${notificationInfo.smallIconName} set failed", ex);
                }
            }
            // Zero means no large icon; the lookup runs only when visibleIcon is exactly 1, trying
            // "app_icon" as a mipmap first and then as a drawable.
            var largeIcon = 0
            if(notificationInfo.visibleIcon == 1) {
                try {
                    //get app Icon
                    largeIcon = res.getIdentifier("app_icon", "mipmap", packageName)
                    if (largeIcon == 0) {
                        largeIcon = res.getIdentifier("app_icon", "drawable", packageName)
                    }
                } catch (ex: Throwable) {
                    Log.e("Notification plugin", "Find Application icon failed", ex)
                }
            }
            // With no style name the standard layout shows the message and large icon; otherwise
            // both are placed inside the custom RemoteViews instead.
            if(notificationInfo.styleName.isEmpty()) {
                builder.setContentText(notificationInfo.message)
                if(largeIcon != 0){
                    builder.setLargeIcon(BitmapFactory.decodeResource(res, largeIcon))
                }
            }else{
                builder.setCustomContentView(getContentView(context, res, notificationInfo, largeIcon))
            }
            builder.setContentTitle(notificationInfo.title)
            // Any positive sound value adds the default sound and replaces the lights-only
            // defaults with lights plus vibration.
            if(notificationInfo.sound > 0){
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
            }
            //show notification
            notificationManager.notify(notificationInfo.id, builder.build())
            notificationInfo.onShown(context)
        }

        /**
         * On Android 8 and later, notifications need a channel, so "Games" is created at default
         * importance with vibration when absent; an existing channel is left as it is.
         */
        private fun getNotificationManager(context: Context): NotificationManager{
            val notificationManager =
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.getSystemService(NotificationManager::class.java)
                else
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager.getNotificationChannel("Games") == null) {
                val channel = NotificationChannel(
                    "Games", "Games", NotificationManager.IMPORTANCE_DEFAULT
                )
                // Configure the notification channel.
                channel.enableVibration(true)
                notificationManager.createNotificationChannel(channel)
            }
            return notificationManager
        }

        /**
         * A non-empty URL opens that URI with ACTION_VIEW; otherwise the package's launch intent
         * is used, which can be null. The content string is attached as "IntentNotifyContent" only
         * when both it and the intent are present.
         */
        private fun getTargetIntent(context: Context, urlContent: String, bundleName: String, notifyContentInfo: String): Intent? {
            val intent = if (urlContent.isNotEmpty()) {
                Intent(Intent.ACTION_VIEW, Uri.parse(urlContent))
            } else {
                context.packageManager.getLaunchIntentForPackage(bundleName)
            }
            if (notifyContentInfo.isNotEmpty() && intent != null)
                intent.putExtra("IntentNotifyContent", notifyContentInfo)
            return intent
        }

        /**
         * Inflates the layout named by styleName and fills its text, app image and background
         * views; each piece has its own try, so one failure is logged without stopping the rest.
         */
        private fun getContentView(context: Context,
                                   res: Resources,
                                   notificationInfo: NotificationInfo,
                                   largeIcon: Int): RemoteViews{
            val id = res.getIdentifier(notificationInfo.styleName, "layout", context.packageName)
            val remoteViews = RemoteViews(context.packageName, id)
            // An empty message leaves the layout's own text in place.
            if (notificationInfo.message.isNotEmpty()) {
                try {
                    remoteViews.setTextViewText(R.id.psv_notify_big_text, notificationInfo.message)
                } catch (ex: Throwable) {
                    Log.e("Notification plugin", "Message ${notificationInfo.message} set failed", ex)
                }
            }
            if (largeIcon != 0) {
                try {
                    remoteViews.setImageViewBitmap(R.id.psv_notify_big_image_app, BitmapFactory.decodeResource(res, largeIcon))
                } catch (ex: Throwable) {
                    Log.e("Notification plugin", "Icon ${largeIcon} set failed", ex);
                }
            }
            if(notificationInfo.backgroundName.isNotEmpty()){
                try {
                    // Background names are resolved as drawables, decoded to a bitmap and set on
                    // the background image view.
                    val backgroundId = res.getIdentifier(notificationInfo.backgroundName, "drawable", context.packageName)
                    if(backgroundId != 0) {
                        remoteViews.setImageViewBitmap(R.id.psv_notify_big_background, BitmapFactory.decodeResource(res, backgroundId))
                    }else
                    {
                        Log.i("Notification plugin", "Background ${notificationInfo.backgroundName} not found!")
                    }
                }catch(ex: Throwable){
                    Log.e("Notification plugin", "Background image ${notificationInfo.backgroundName} set failed", ex);
                }
            }
            return remoteViews
        }
    }
}
