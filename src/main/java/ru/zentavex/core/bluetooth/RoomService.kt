/*
 * Runs the room connection as a foreground service driven by start intents. onStartCommand builds
 * a link from a HOST or GUEST action, or else uses the room saved in preferences, and launches
 * session.run(link) as the connection job. A collector started in onCreate reposts the room
 * notification with each session status while that job is active. STOP or missing permission stops
 * the service, and onDestroy closes and resets the session.
 */
package ru.zentavex.core.bluetooth

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import ru.zentavex.core.common.Notifications
import ru.zentavex.core.session.RoomSession
import ru.zentavex.features.profile.Preferences
import ru.zentavex.features.profile.RoomLink
import ru.zentavex.features.profile.RoomRole

/** Foreground-сервис комнаты: поднимает соединение по команде или по сохранённой ссылке. */
@AndroidEntryPoint
class RoomService : Hilt_RoomService() {

    @Inject lateinit var session: RoomSession
    @Inject lateinit var preferences: Preferences
    @Inject lateinit var bluetooth: ClassicBluetooth
    @Inject lateinit var notifications: Notifications

    /**
     * Main.immediate keeps all job fields on the main thread, and SupervisorJob stops one failed
     * child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Job running session.run; while it is active, notification updates run and a resume without a
     * command does nothing.
     */
    private var connection: Job? = null
    private var command: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            // Обновляем уведомление, пока идёт соединение
            session.state.collect { state ->
                if (connection?.isActive == true) {
                    getSystemService(NotificationManager::class.java)
                        .notify(ROOM_NOTIFICATION, notifications.room(state.status.label))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val stopping = intent?.action == STOP
        if (stopping || !bluetooth.permitted()) {
            stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this,
            ROOM_NOTIFICATION,
            notifications.room("Открываем комнату"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        val explicit = when (intent?.action) {
            HOST -> RoomLink(RoomRole.HOST, null)
            // A GUEST intent without an address extra gives null and falls back to the saved link.
            GUEST -> intent?.getStringExtra(ADDRESS)?.let { RoomLink(RoomRole.GUEST, it) }
            else -> null
        }
        command?.cancel()
        command = scope.launch {
            // RESUME, or a sticky restart with a null intent, has no explicit link, so the saved
            // room is used.
            val link = explicit ?: preferences.current().room
            if (link == null || (link.role == RoomRole.GUEST && link.address == null)) {
                stopSelf(startId)
                return@launch
            }
            // Соединение уже поднято, а явной команды нет
            if (connection?.isActive == true && explicit == null) return@launch
            // The old connection is cancelled and its link closed before it is joined, so two
            // session.run calls never overlap.
            connection?.cancel()
            session.closeLink()
            connection?.cancelAndJoin()
            connection = scope.launch { session.run(link) }
        }
        // Sticky restarts deliver a null intent, which resolves to the saved room link.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        session.closeLink()
        session.reset()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val HOST = "ru.zentavex.HOST"
        const val GUEST = "ru.zentavex.GUEST"
        const val RESUME = "ru.zentavex.RESUME"
        const val STOP = "ru.zentavex.STOP"
        const val ADDRESS = "address"

        private const val ROOM_NOTIFICATION = 10
    }
}
