/*
 * Builds and posts trip notifications on the single PUSH_CHANNEL channel. createChannel registers
 * that channel, and show posts to it by the same id. show first checks the notification
 * permission. It then builds a MainActivity intent carrying the push kind and trip id and wraps it
 * in a PendingIntent. It posts the notification under an id taken from the clock, and that id also
 * keys the PendingIntent.
 */
package com.norbelia.norbelia.data.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.norbelia.norbelia.MainActivity
import com.norbelia.norbelia.R

/**
 * Draws push notifications.
 */
object PushNotifications {
    /** Creates the channel — idempotent, safe to call on every launch. */
    fun createChannel(context: Context) {
        // The id must equal the one show gives NotificationCompat.Builder, or posts target a
        // channel that does not exist.
        val channel = NotificationChannel(
            PUSH_CHANNEL,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(channel)
    }

    /** No-op when the notification permission is missing. */
    fun show(
        context: Context,
        title: String,
        body: String,
        kind: String? = null,
        tripId: String? = null,
    ) {
        // From API 33 posting needs the POST_NOTIFICATIONS permission; without it, skip silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Millis truncated to Int serve as both request code and notification id, so pushes a
        // millisecond apart get separate entries while same-millisecond ones share one.
        val id = System.currentTimeMillis().toInt()
        // With CLEAR_TOP, a running MainActivity is brought forward, with activities above it
        // cleared, instead of stacking a copy; null kind or tripId are still put as extras.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_KIND, kind)
            .putExtra(EXTRA_TRIP, tripId)
        // FLAG_UPDATE_CURRENT refreshes extras if a PendingIntent with this request code already
        // exists.
        val intent = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, PUSH_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_norbelia)
            .setColor(ContextCompat.getColor(context, R.color.notification_tint))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        // Notifying with an id already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
