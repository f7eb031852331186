/*
 * Lists the Android 12+ Bluetooth runtime permissions for nearby device work.
 */
package ru.zentavex.core.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.zentavex.core.transport.PeerLink
import ru.zentavex.core.transport.Transport

val nearbyPermissions = arrayOf(
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_ADVERTISE,
)

/** Транспорт поверх Bluetooth Classic (RFCOMM). */
@Singleton
class ClassicBluetooth @Inject constructor(
    @ApplicationContext private val context: Context,
) : Transport {

    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(
        BluetoothState(supported = adapter != null, enabled = false),
    )
    val state: StateFlow<BluetoothState> = _state.asStateFlow()

    private val serviceUuid: UUID =
        UUID.fromString("304d4620-172c-4e80-bbbe-ebda0d158b36")

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = IntentCompat.getParcelableExtra(
                        intent,
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java,
                    ) ?: return
                    // Devices reported after stopDiscovery() are ignored.
                    if (!_state.value.scanning) return
                    val found = device.describe() ?: return
                    // associateBy keeps the latest entry per address at that address's first
                    // position. Only the first 120 distinct addresses survive, and sorting happens
                    // after the cut.
                    _state.value = _state.value.let { current ->
                        current.copy(
                            devices = (current.devices + found)
                                .associateBy { it.address }
                                .values
                                .take(120)
                                .sortedBy { it.name.lowercase() },
                        )
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    _state.value = _state.value.copy(scanning = false)
                }
                // Turning the adapter off clears scanning and the device list through refresh().
                BluetoothAdapter.ACTION_STATE_CHANGED -> refresh()
            }
        }
    }

    init {
        ContextCompat.registerReceiver(
            context,
            discoveryReceiver,
            IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
        refresh()
    }

    fun permitted(): Boolean = nearbyPermissions.all {
        ContextCompat.checkSelfPermission(context, it) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun refresh() {
        val current = _state.value
        val on = if (permitted()) {
            runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        } else {
            false
        }
        val paired = when {
            !on -> emptyList()
            else -> runCatching {
                adapter?.bondedDevices.orEmpty()
                    .mapNotNull { it.describe() }
                    .sortedBy { it.name.lowercase() }
            }.getOrDefault(emptyList())
        }
        // While a scan is running, found devices stay and paired ones are added, with duplicates
        // removed by address. Otherwise the list is exactly the paired devices, or empty when
        // Bluetooth is off.
        _state.value = current.copy(
            enabled = on,
            scanning = on && current.scanning,
            devices = if (on && current.scanning) {
                (current.devices + paired).distinctBy { it.address }
            } else {
                paired
            },
        )
    }

    fun discover(): Boolean {
        refresh()
        val bluetooth = adapter ?: return false
        // refresh() above updates enabled, so this reflects the current adapter and permission
        // state.
        if (!_state.value.enabled) return false
        // A scan in progress is not restarted and counts as success.
        if (_state.value.scanning) return true
        val started = runCatching { bluetooth.startDiscovery() }.getOrDefault(false)
        _state.value = _state.value.copy(scanning = started)
        return started
    }

    /**
     * Reading name or bondState can throw without the runtime permission; such devices are
     * skipped. With no name, "AA:BB:CC:DD:EE:FF" becomes "Устройство EE:FF".
     */
    private fun BluetoothDevice.describe(): NearbyDevice? = runCatching {
        NearbyDevice(
            address = address,
            name = name?.take(60)
                ?: "Устройство ${address.takeLast(5)}",
            paired = bondState == BluetoothDevice.BOND_BONDED,
        )
    }.getOrNull()

    fun stopDiscovery() {
        runCatching { adapter?.cancelDiscovery() }
        _state.value = _state.value.copy(scanning = false)
    }

    override suspend fun accept(): PeerLink {
        val bluetooth = requireAdapter()
        val server = bluetooth.listenUsingRfcommWithServiceRecord(
            "ZentaVex",
            serviceUuid,
        )
        return blocking(server) {
            // The server socket is closed after the first accepted connection, so each call serves
            // exactly one peer.
            server.use { listening ->
                SocketPeerLink(listening.accept())
            }
        }
    }

    override suspend fun connect(address: String): PeerLink {
        val bluetooth = requireAdapter()
        // A running discovery slows down RFCOMM connection setup, so it is cancelled first.
        stopDiscovery()
        val device = bluetooth.getRemoteDevice(address)
        val socket = device.createRfcommSocketToServiceRecord(serviceUuid)
        return blocking(socket) {
            try {
                socket.connect()
                SocketPeerLink(socket)
            } catch (e: Exception) {
                runCatching { socket.close() }
                throw e
            }
        }
    }

    private fun requireAdapter(): BluetoothAdapter {
        val bluetooth = adapter
        // Any missing condition becomes an IOException, so callers handle one failure type.
        if (bluetooth == null || !permitted() || !bluetooth.isEnabled) {
            throw IOException("Bluetooth недоступен")
        }
        return bluetooth
    }

    /** Выполняет блокирующую работу на IO; при отмене закрывает ресурс, чтобы прервать ожидание. */
    private suspend fun blocking(
        resource: Closeable,
        work: () -> PeerLink,
    ): PeerLink = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            // Closing the socket makes a blocked accept() or connect() throw, which is the only
            // way to interrupt it on cancellation.
            runCatching { resource.close() }
        }
        // If the caller was cancelled after the work produced a link, the abandoned link is closed
        // so its socket is not leaked. If the continuation was already cancelled, resuming with an
        // exception is ignored.
        io.launch {
            try {
                val link = work()
                continuation.resume(link) { _, abandoned, _ ->
                    runCatching { abandoned.close() }
                }
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
    }

    private class SocketPeerLink(
        private val socket: BluetoothSocket,
    ) : PeerLink {
        override val remoteAddress: String
            get() = socket.remoteDevice.address
        override val input: InputStream
            get() = socket.inputStream
        override val output: OutputStream
            get() = socket.outputStream

        override fun close() {
            socket.close()
        }
    }
}
