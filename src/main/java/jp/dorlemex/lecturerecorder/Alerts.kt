/*
 * Posts a high-importance, vibrating alert notification on the "alerts" channel. Tapping it opens
 * MainActivity and dismisses it. The channel is created on every call before notify, so show needs
 * no separate setup step.
 */
package jp.dorlemex.lecturerecorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// ユーザー向けの異常通知。専用チャンネル "alerts" に出す。
object Alerts {
    private const val CHANNEL = "alerts"

    fun show(context: Context, id: Int, title: String, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating a channel with an existing id does not reset the user's settings, so
        // creating it on each call only makes sure it exists.
        val channel = NotificationChannel(CHANNEL, "録音の異常", NotificationManager.IMPORTANCE_HIGH)
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
        val open = PendingIntent.getActivity(
            context,
            2,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The id is the key of the notification, so showing again with the same id replaces the
        // earlier alert rather than adding another.
        manager.notify(
            id,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
