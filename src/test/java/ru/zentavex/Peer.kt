package ru.zentavex

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import ru.zentavex.core.bluetooth.RoomService
import ru.zentavex.core.bluetooth.nearbyPermissions
import ru.zentavex.core.protocol.AckPayload
import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.protocol.sessionIdFor
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.core.session.ConnectionStatus
import ru.zentavex.core.session.RoomSession
import ru.zentavex.core.session.WireConnection
import ru.zentavex.core.session.performHandshake
import ru.zentavex.core.transport.PeerLink
import ru.zentavex.features.profile.preferences

/** Runs the main looper until [done] holds; fails after [seconds]. */
fun await(seconds: Int = 5, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
        check(System.nanoTime() < end) { "Не дождались" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A payload as the app's protocol encodes it. */
inline fun <reified T> body(value: T): JsonObject = wireJson.encodeToJsonElement(value).jsonObject

/**
 * The other phone, played by the test: the app's own protocol (performHandshake, WireConnection,
 * FrameCodec) over the streams of one Robolectric Bluetooth socket.
 */
class Peer(val socket: BluetoothSocket, val profile: Profile) : PeerLink {
    override val input: InputStream = shadowOf(socket).outputStreamSink
    override val output: OutputStream = shadowOf(socket).inputStreamFeeder
    override val remoteAddress: String get() = socket.remoteDevice.address
    private val wire = WireConnection(this)
    private val frames = LinkedBlockingQueue<Envelope>()
    init { open += this }
    /** The conversation id, known after the handshake. */
    lateinit var session: String

    /** Answers the app's handshake as the other phone, then collects its frames; returns the app's profile. */
    fun handshake(): Profile {
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val shake = GlobalScope.async(Dispatchers.IO) { performHandshake(wire, profile, this@Peer) }
        await(13) { shake.isCompleted }
        val app = runBlocking { shake.await() }
        session = sessionIdFor(profile.id, app.id)
        thread(isDaemon = true) { runCatching { while (true) frames.put(wire.read()) } }
        return app
    }

    /** The next frame of [type] the app writes; frames of other types are passed over. */
    fun read(type: EventType): Envelope {
        var found: Envelope? = null
        await { generateSequence { frames.poll() }.firstOrNull { it.type == type }?.also { found = it } != null }
        return found!!
    }

    fun write(frame: Envelope) = frame.also(wire::write)

    fun send(type: EventType, payload: JsonObject = buildJsonObject {}) = write(Envelope.new(session, type, payload))

    fun ack(frame: Envelope) = send(EventType.ACK, body(AckPayload(frame.id)))

    /** Writes a frame as it is, past FrameCodec's checks. */
    fun raw(frame: Envelope) {
        val bytes = wireJson.encodeToString(Envelope.serializer(), frame).encodeToByteArray()
        DataOutputStream(output).apply { writeInt(bytes.size); write(bytes); flush() }
    }

    /** The other phone hangs up: the app's reads end. */
    override fun close() {
        runCatching { output.close() }
        runCatching { input.close() }
    }

    companion object {
        /** Peers of the running test, hung up after it. */
        val open = mutableListOf<Peer>()
        const val ADDRESS = "11:22:33:44:55:66"
        /** A new phone's profile. */
        fun stranger() = Profile(UUID.randomUUID().toString(), "Аня", 3)
        /** The app's RFCOMM service record (ClassicBluetooth). */
        val SERVICE: UUID = UUID.fromString("304d4620-172c-4e80-bbbe-ebda0d158b36")

        /** The peer keeps a room at [ADDRESS]; the app's connect gets the other end of its socket. */
        fun hosting(profile: Profile = stranger()): Peer {
            ShadowBluetoothDevice.reset()
            val device = adapter().getRemoteDevice(ADDRESS)
            val socket = device.createRfcommSocketToServiceRecord(SERVICE)
            // A device's socket knows its device, as on a phone.
            ReflectionHelpers.setField(socket, "mDevice", device)
            return Peer(socket, profile)
        }

        /** The peer at [ADDRESS] connects to the room the app listens for. */
        fun joining(profile: Profile = stranger()): Peer {
            var server: BluetoothServerSocket? = null
            await { ListeningAdapter.servers.poll()?.also { server = it } != null }
            val socket = shadowOf(server!!).deviceConnected(adapter().getRemoteDevice(ADDRESS))
            return Peer(socket, profile)
        }

        fun adapter(): BluetoothAdapter =
            ApplicationProvider.getApplicationContext<Application>().getSystemService(BluetoothManager::class.java).adapter
    }
}

/** Robolectric's adapter, handing the test the server sockets the app listens on. */
@Implements(BluetoothAdapter::class)
class ListeningAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also(servers::put)

    companion object {
        val servers = LinkedBlockingQueue<BluetoothServerSocket>()
    }
}

/**
 * The app's side: Nearby devices allowed, Bluetooth on, fresh settings with a profile; RoomService
 * started by its intents. Stops the services and hangs up the peers after the test.
 */
class Phones : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val services = mutableListOf<ServiceController<RoomService>>()
    /** The app's RoomSession, from the last started service. */
    lateinit var session: RoomSession

    override fun before() {
        shadowOf(app).grantPermissions(*nearbyPermissions, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(Peer.adapter()).setEnabled(true)
        ListeningAdapter.servers.clear()
        runBlocking { app.preferences.edit { it.clear() } }
    }

    override fun after() {
        services.forEach { runCatching { it.destroy() } }
        Peer.open.onEach(Peer::close).clear()
    }

    /** Starts RoomService with [action] (and [address]) as MainActivity does. */
    fun room(action: String, address: String? = null): RoomService {
        val service = Robolectric.buildService(RoomService::class.java, Intent(action).putExtra(RoomService.ADDRESS, address)).create()
        services += service
        runBlocking { service.get().preferences.run { if (current().profile == null) profile("Вася", 1) } }
        session = service.get().session
        return service.startCommand(0, services.size).get()
    }

    /** Ends the last started RoomService, as "Закрыть" does. */
    fun stop() = services.removeAt(services.lastIndex).destroy()

    /** The app joins the peer's room at [Peer.ADDRESS] and reaches CONNECTED. */
    fun joined(profile: Profile = Peer.stranger()): Peer {
        val peer = Peer.hosting(profile)
        room(RoomService.GUEST, Peer.ADDRESS)
        peer.handshake()
        await { session.state.value.status == ConnectionStatus.CONNECTED }
        return peer
    }
}
