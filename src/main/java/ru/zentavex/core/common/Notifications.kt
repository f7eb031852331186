/*
 * Builds the ongoing notification for the Bluetooth room foreground service and posts chat-message
 * notifications. The init block registers the "room" and "chat" channels when the singleton is
 * created, before either builder posts to them. Both notification kinds open MainActivity through
 * open(). The room notification also carries an action that sends the STOP intent to RoomService.
 */
package ru.zentavex.core.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import ru.zentavex.MainActivity
import ru.zentavex.R
import ru.zentavex.core.bluetooth.RoomService

/** Notifications for the foreground room service and for incoming chat messages. */
@Singleton class Notifications @Inject constructor(@ApplicationContext private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)
    init {
        // These channel ids must match the ids passed to Notification.Builder in room and chat.
        manager.createNotificationChannel(NotificationChannel("room", "Bluetooth-комната", NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel("chat", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Request codes 1 and 2 keep the two PendingIntents apart: Intent equality ignores extras, so
     * with one code FLAG_UPDATE_CURRENT would overwrite openChat of the other.
     */
    private fun open(chat: Boolean) = PendingIntent.getActivity(context, if (chat) 2 else 1,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("openChat", chat),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun room(status: String): Notification {
        // Request code 3 keeps this service intent distinct from the activity intents made by
        // open.
        val stop = PendingIntent.getService(context, 3,
            Intent(context, RoomService::class.java).setAction(RoomService.STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(context, "room").setSmallIcon(R.drawable.ic_train).setContentTitle("Попутчики")
            .setContentText(status).setContentIntent(open(false)).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Завершить соединение", stop).build()).build()
    }

    /** Shows a chat message only while the app is in the background and notifications are allowed. */
    fun chat(name: String, message: String, id: String) {
        // Returns while any activity of the process is at least started, so nothing is posted
        // while the app is on screen.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions posting
        // needs no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Tag id with the fixed number 20 gives each id its own notification; a second message
        // with the same id replaces the first.
        manager.notify(id, 20, Notification.Builder(context, "chat").setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(name)
            .setContentText(message).setStyle(Notification.BigTextStyle().bigText(message)).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(open(true)).setAutoCancel(true).build())
    }
}
