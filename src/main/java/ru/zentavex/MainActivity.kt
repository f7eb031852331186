/*
 * Hosts the Compose UI and gates every radio action. withRadio stores the action in pendingAction,
 * then asks for nearby-device permissions if they are missing, then asks to turn Bluetooth on if
 * it is off, and runPending finally runs the action. The result callbacks continue this chain, and
 * each failure clears the action and posts a notice. Host, join and resume start RoomService with
 * an action string.
 */
package ru.zentavex

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zentavex.core.bluetooth.RoomService
import ru.zentavex.core.bluetooth.nearbyPermissions
import ru.zentavex.navigation.TravelApp
import ru.zentavex.navigation.TravelViewModel

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    private val model: TravelViewModel by viewModels()
    /**
     * A counter rather than a flag: StateFlow drops equal values, so each increment lets a
     * repeated openChat intent still emit.
     */
    private val openChat = MutableStateFlow(0)
    /**
     * Holds at most one waiting action, so a newer withRadio call replaces an unfinished one.
     */
    private var pendingAction: (() -> Unit)? = null

    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            model.radio.refresh()
            if (model.radio.permitted()) ensureEnabled()
            else {
                pendingAction = null
                model.notice.value = "Разрешите доступ к устройствам поблизости в настройках Android"
            }
        }

    /**
     * A cancelled enable dialog leaves the adapter off, so the action is dropped.
     */
    private val enable = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        model.radio.refresh()
        if (model.radio.state.value.enabled) runPending()
        else {
            pendingAction = null
            model.notice.value = "Bluetooth остался выключен"
        }
    }

    private val discoverable =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // By now the host service is already running, so only a refusal needs reporting.
            if (it.resultCode == Activity.RESULT_CANCELED) {
                model.notice.value = "Видимость отклонена. Подключиться могут сопряжённые устройства."
            }
        }

    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreation keeps the page the user is on; only a new opening reads the intent.
        if (savedInstanceState == null) readIntent(intent)
        setContent {
            TravelApp(
                model = model,
                openChatChanges = openChat,
                onHost = {
                    withRadio {
                        service(RoomService.HOST)
                        // Requests 180 seconds of discoverability after the host service starts,
                        // so unpaired devices can find it.
                        discoverable.launch(
                            Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180)
                        )
                    }
                },
                onDiscover = {
                    withRadio {
                        if (!model.radio.discover()) {
                            model.notice.value = "Не удалось запустить поиск"
                        }
                    }
                },
                onJoin = { address -> withRadio { service(RoomService.GUEST, address) } },
                onResumeJoin = { withRadio { service(RoomService.RESUME) } },
                onDisconnect = { stopService(Intent(this, RoomService::class.java)) },
                onStopDiscovery = { model.radio.stopDiscovery() },
                onOpenSettings = {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        )
                    )
                },
                onRequestNotifications = {
                    if (Build.VERSION.SDK_INT >= 33) {
                        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Permissions or adapter state may have changed in system settings while paused.
        model.radio.refresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    private fun readIntent(intent: Intent) {
        // For example, a value of 0 becomes 1, and a later intent makes it 2.
        if (intent.getBooleanExtra("openChat", false)) openChat.value += 1
    }

    private fun withRadio(action: () -> Unit) {
        if (!model.radio.state.value.supported) {
            model.notice.value = "На устройстве недоступен Bluetooth Classic"
            return
        }
        // Stored before any dialog, because the result callbacks resume the flow later.
        pendingAction = action
        if (model.radio.permitted()) ensureEnabled() else permissions.launch(nearbyPermissions)
    }

    private fun ensureEnabled() {
        model.radio.refresh()
        if (model.radio.state.value.enabled) {
            runPending()
            return
        }
        enable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    private fun runPending() {
        val action = pendingAction
        // Cleared before invoking, so the action runs once and can store a new one itself.
        pendingAction = null
        action?.invoke()
    }

    private fun service(action: String, address: String? = null) {
        // The address extra is null for HOST and RESUME.
        ContextCompat.startForegroundService(
            this,
            Intent(this, RoomService::class.java)
                .setAction(action)
                .putExtra(RoomService.ADDRESS, address),
        )
    }
}
