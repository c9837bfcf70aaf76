/*
 * Posts high-priority alerts for room calls, callback requests and generic messages, each opening
 * MainActivity when tapped. The three public show methods only choose a title, body and optional
 * filter, then hand off to the private show, which ensures the channel exists, builds the tap
 * intent and notification, and posts it only when notification permission allows. The channel id
 * comes from one string resource, so ensureChannel and the builder always use the same channel.
 * ActivityFilter.fromKey maps the filter values back to a timeline filter.
 */
package com.calnelor.staff.notifications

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
import com.calnelor.staff.MainActivity
import com.calnelor.staff.R

/**
 * Creates the notification channel and posts "a room is calling" / "callback requested" alerts.
 * Only the room number is shown in the title.
 */
object RoomCallNotifications {

    /**
     * Intent extra keys attached to the tap intent; they are only added when a filter is given.
     */
    const val EXTRA_OPEN_TAB = "com.calnelor.staff.extra.OPEN_TAB"
    const val EXTRA_ACTIVITY_FILTER = "com.calnelor.staff.extra.ACTIVITY_FILTER"
    const val TAB_CALL_HISTORY = "call_history"
    /**
     * These values are matched by ActivityFilter.fromKey after it lowercases its input, so they
     * must stay lowercase.
     */
    const val FILTER_CALLS = "calls"
    const val FILTER_CALLBACKS = "callbacks"

    private fun channelId(context: Context): String =
        context.getString(R.string.fcm_room_call_channel_id)

    fun ensureChannel(context: Context) {
        // Channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val id = channelId(context)
        // An existing channel is left untouched, so changed name or description resources do not
        // reach installs that already created it.
        if (manager.getNotificationChannel(id) != null) return
        val channel = NotificationChannel(
            id,
            context.getString(R.string.fcm_room_call_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.fcm_room_call_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    fun showRoomCall(context: Context, roomNumber: String?, department: String?) {
        show(
            context = context,
            title = roomCallTitle(roomNumber),
            body = context.getString(R.string.fcm_room_call_body),
            filter = FILTER_CALLS,
        )
    }

    fun showCallbackRequest(context: Context, roomNumber: String?, department: String?) {
        show(
            context = context,
            title = callbackTitle(roomNumber),
            body = context.getString(R.string.fcm_callback_body),
            filter = FILTER_CALLBACKS,
        )
    }

    /** Posts a notification with the given title and body, falling back to defaults when missing. */
    fun showGeneric(context: Context, title: String?, body: String?) {
        show(
            context = context,
            title = title ?: context.getString(R.string.fcm_room_call_default_title),
            body = body ?: "",
            filter = null,
        )
    }

    private fun show(context: Context, title: String, body: String, filter: String?) {
        ensureChannel(context)
        // Masking with 0x7FFFFFFF clears the sign bit, so the millisecond clock becomes a
        // non-negative Int. It is used both as the PendingIntent request code and as the
        // notification id, so alerts posted in different milliseconds do not replace each other.
        val requestCode = (System.currentTimeMillis() and 0x7FFFFFFFL).toInt()
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a
            // new one, handing it the new intent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Generic alerts pass a null filter, so tapping them opens the app without choosing a
            // tab.
            if (filter != null) {
                putExtra(EXTRA_OPEN_TAB, TAB_CALL_HISTORY)
                putExtra(EXTRA_ACTIVITY_FILTER, filter)
            }
        }
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channelId(context))
            .setSmallIcon(R.drawable.ic_stat_room_call)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // From Android 13 on, posting requires the runtime POST_NOTIFICATIONS grant. Without it
        // the alert is silently dropped.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        if (canNotify) {
            NotificationManagerCompat.from(context).notify(requestCode, notification)
        }
    }
}
