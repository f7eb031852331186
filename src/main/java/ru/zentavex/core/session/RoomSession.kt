/*
 * Keeps one Bluetooth room connected and publishes its progress as a RoomState flow. run() loops
 * through the permission and radio checks, then accepts or connects by role, handshakes, and
 * builds the Conversation. It then runs the wire, which drains pending envelopes outward and
 * passes each incoming frame to receive(). receive() answers control frames itself, hands data
 * frames to the store, and acknowledges them. send() and game() write into the store and wake the
 * current wire, which run() publishes in the volatile activeLink and activeWire fields and clears
 * when its own link ends.
 */
package ru.zentavex.core.session

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import ru.zentavex.core.bluetooth.ClassicBluetooth
import ru.zentavex.core.common.Notifications
import ru.zentavex.core.protocol.AckPayload
import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.ErrorPayload
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.ProtocolException
import ru.zentavex.core.protocol.VersionMismatch
import ru.zentavex.core.protocol.sessionIdFor
import ru.zentavex.core.protocol.validUuid
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.core.transport.PeerLink
import ru.zentavex.core.transport.Transport
import ru.zentavex.features.games.engine.GameCommand
import ru.zentavex.features.games.engine.Side
import ru.zentavex.features.profile.Preferences
import ru.zentavex.features.profile.RoomLink
import ru.zentavex.features.profile.RoomRole

/**
 * As a singleton, every holder of this class shares one state flow and one live link.
 */
@Singleton
class RoomSession @Inject constructor(
    internal val radio: ClassicBluetooth,
    private val transport: Transport,
    private val preferences: Preferences,
    val store: SessionStore,
    private val notifications: Notifications
) {
    /**
     * Only this class writes the state, and it starts from RoomState's defaults.
     */
    private val mutableState = MutableStateFlow(RoomState())
    val state: StateFlow<RoomState> = mutableState.asStateFlow()

    /**
     * run() sets and clears these on Dispatchers.IO while send, game and closeLink read them from
     * other threads, so they are volatile; null means no live link.
     */
    @Volatile private var activeLink: PeerLink? = null
    @Volatile private var activeWire: WireConnection? = null

    /** Closes the current link; failures are ignored. */
    fun closeLink() { runCatching { activeLink?.close() } }

    /** Clears status and details, keeping the conversation. */
    fun reset() {
        // Builds a fresh RoomState instead of copying, so every field except conversation falls
        // back to its default.
        mutableState.value = RoomState(conversation = state.value.conversation)
    }

    /** Loads the last room's conversation as history only; it does not start Bluetooth. */
    suspend fun restoreLastConversation() {
        val settings = preferences.current()
        val address = settings.room?.address ?: return
        val local = settings.profile ?: return
        // Leaves the state untouched when the store has no history for this room and profile.
        val conversation = store.restore(address, local) ?: return
        val current = mutableState.value
        // History is only filled in while nothing has started, and the compareAndSet drops it if
        // run() or status() changed the state after it was read.
        if (current.status == ConnectionStatus.IDLE && current.conversation == null) {
            mutableState.compareAndSet(current, current.copy(conversation = conversation))
        }
    }

    /**
     * Unlike game(), this does not require CONNECTED; it needs only a conversation, and it returns
     * what store.sendChat reports.
     */
    suspend fun send(text: String): Boolean {
        val conversation = state.value.conversation ?: return false
        val clean = text.trim()
        val sent = store.sendChat(conversation.id, clean)
        // Wakes the writer so the new event goes out at once; with no live wire nothing is woken.
        activeWire?.wake()
        return sent
    }

    /**
     * Game commands need both a conversation and a CONNECTED status, otherwise false is returned
     * without touching the store.
     */
    suspend fun game(type: EventType, command: GameCommand): Boolean {
        val status = state.value
        val conversation = status.conversation ?: return false
        if (status.status != ConnectionStatus.CONNECTED) return false
        val sent = store.localGame(conversation, type, command)
        activeWire?.wake()
        return sent
    }

    /** Keeps the room connected, reconnecting with a growing pause until cancelled. */
    suspend fun run(request: RoomLink) = withContext(Dispatchers.IO) {
        // Without a local profile the run ends at once and leaves the state unchanged.
        val local = preferences.current().profile ?: return@withContext
        var address = request.address
        preferences.remember(request)
        // A host with no remembered room has a null address, so it starts with no conversation.
        val initialConversation = address?.let { store.restore(it, local) }
        mutableState.value = RoomState(conversation = initialConversation)
        // The pause doubles after each failed or ended attempt, 1s, 2s, 4s, 8s, then is capped at
        // 15s, and goes back to 1s after a successful handshake.
        var delayMillis = 1_000L

        while (isActive) {
            if (!radio.permitted()) {
                status(ConnectionStatus.ERROR, "Разрешите доступ к устройствам поблизости")
                // Missing permission is not retried; the run stays suspended until cancelled.
                awaitCancellation()
            }
            val bluetooth = radio.state.value
            if (!bluetooth.enabled) {
                status(ConnectionStatus.BLUETOOTH_OFF)
                // Waits for the radio to report enabled, then restarts the loop without the
                // backoff delay.
                radio.state.first { it.enabled }
                continue
            }

            status(
                if (state.value.conversation != null) ConnectionStatus.RETRY
                else if (request.role == RoomRole.HOST) ConnectionStatus.WAITING
                else ConnectionStatus.CONNECTING
            )
            var connectedConversation: Conversation? = null
            var peerLink: PeerLink? = null
            try {
                // For a guest a null address makes requireNotNull throw IllegalArgumentException,
                // which none of the catches below handles, so it ends run().
                peerLink = when (request.role) {
                    RoomRole.HOST -> transport.accept()
                    RoomRole.GUEST -> transport.connect(requireNotNull(address))
                }
                // Published before the handshake so closeLink() can close a link that is still
                // opening.
                activeLink = peerLink
                peerLink.use { link ->
                    if (!isActive) return@use
                    // Ignore a peer other than the remembered room.
                    if (address != null && address != link.remoteAddress) return@use
                    val wire = WireConnection(link)
                    // The profile is read again so the handshake uses the latest one, falling back
                    // to the profile read at start.
                    val active = preferences.current().profile ?: local
                    val peer = performHandshake(wire, active, link)
                    // Both devices compare the same two ids, so the smaller id is FIRST on both
                    // sides and the two sides never match.
                    val conversation = Conversation(
                        id = sessionIdFor(local.id, peer.id),
                        peer = peer,
                        side = if (local.id < peer.id) Side.FIRST else Side.SECOND
                    )
                    // From now on the check above only lets this peer through.
                    address = link.remoteAddress
                    store.remember(conversation, link.remoteAddress)
                    preferences.remember(request.copy(address = link.remoteAddress))
                    store.system(conversation.id, "Связь с ${peer.name} установлена")
                    connectedConversation = conversation
                    activeWire = wire
                    delayMillis = 1_000L
                    mutableState.value = RoomState(ConnectionStatus.CONNECTED, conversation)
                    // The snapshot is queued before the wire starts, so it is among the first
                    // pending envelopes.
                    store.queueSnapshot(conversation)
                    // Suspends for the life of the link, pulling outgoing envelopes from pending
                    // and passing each incoming frame to receive().
                    wire.run(conversation.id, pending = {
                        pendingEnvelopes(conversation)
                    }) { frame -> receive(wire, conversation, frame) }
                }
            } catch (mismatch: VersionMismatch) {
                // A version mismatch stops retrying; the error stays until the run is cancelled.
                status(ConnectionStatus.ERROR, "Версия приложения собеседника несовместима")
                awaitCancellation()
            } catch (denied: SecurityException) {
                status(ConnectionStatus.ERROR, "Проверьте разрешения Bluetooth")
                awaitCancellation()
            } catch (error: IOException) {
                // An IOException that arrives after cancellation ends the run without touching the
                // status.
                if (!isActive) return@withContext
                // Only a ProtocolException's message is shown as details; other IO failures clear
                // them.
                status(ConnectionStatus.RETRY, (error as? ProtocolException)?.message)
            } finally {
                // A stopped run that ends late leaves a newer run's link and writer in place.
                if (activeLink === peerLink) {
                    activeWire = null
                    activeLink = null
                }
                // Only a link that completed the handshake reports an interruption.
                connectedConversation?.let { conversation ->
                    // Runs even when the loop is being cancelled.
                    withContext(NonCancellable) {
                        notifyInterrupted(conversation)
                    }
                }
            }
            delay(delayMillis)
            delayMillis = (delayMillis * 2).coerceAtMost(15_000L)
        }
    }

    internal suspend fun receive(
        wire: WireConnection,
        conversation: Conversation,
        envelope: Envelope
    ) {
        // A frame for another session ends the link through the thrown exception.
        if (envelope.sessionId != conversation.id) {
            throw ProtocolException("Кадр относится к другой сессии")
        }
        val result = when (envelope.type) {
            EventType.ACK -> {
                val eventId = runCatching { wireJson.decodeFromJsonElement<AckPayload>(envelope.payload).eventId }.getOrNull()
                // A missing or undecodable payload, or a malformed event id, rejects the ACK; a
                // valid one is confirmed in the store, and no ACK is sent back for it.
                if (eventId == null || !validUuid(eventId)) throw ProtocolException("Неверное подтверждение")
                store.confirm(conversation.id, eventId)
                wire.wake()
                return
            }
            EventType.PING -> {
                // Pings are answered on the control path and never reach the store.
                wire.control(Envelope.new(conversation.id, EventType.PONG))
                return
            }
            EventType.PONG -> return
            EventType.ERROR -> {
                val message = runCatching { wireJson.decodeFromJsonElement<ErrorPayload>(envelope.payload).message }.getOrNull()
                // The peer's error text must be 1 to 150 characters, otherwise the frame is
                // rejected.
                if (message == null || message.length !in 1..150) {
                    throw ProtocolException("Неверное сообщение об ошибке")
                }
                // The peer's error is only shown as details; the link stays CONNECTED.
                status(ConnectionStatus.CONNECTED, message)
                return
            }
            // Handshake frames after the session is open are a protocol error.
            EventType.HELLO, EventType.SESSION_RESUME ->
                throw ProtocolException("Повторное открытие сессии")
            else -> store.receive(conversation, envelope)
        }
        // Only accepted data is acknowledged, using the incoming envelope's id.
        if (result.accepted) wire.control(
            Envelope.new(conversation.id, EventType.ACK, wireJson.encodeToJsonElement(AckPayload(envelope.id)).jsonObject)
        )
        result.error?.let {
            val error = Envelope.new(conversation.id, EventType.ERROR, wireJson.encodeToJsonElement(ErrorPayload(it)).jsonObject)
            // Rejected data drops the link before the writer runs again, so its error is written at
            // once rather than queued.
            if (result.accepted) wire.control(error) else wire.write(error)
        }
        // Thrown after the error frame has been written, so the peer receives the reason before
        // the link drops.
        if (!result.accepted) throw ProtocolException("Неверные прикладные данные")
        result.newMessage?.let { message ->
            withContext(Dispatchers.Main.immediate) {
                notifications.chat(conversation.peer.name, message, envelope.id)
            }
        }
        // Store changes may have produced outgoing envelopes, so the writer is woken.
        wire.wake()
    }

    private fun status(status: ConnectionStatus, details: String? = null) {
        // Keeps the conversation; details default to null, so a call without them clears old
        // details.
        mutableState.value = mutableState.value.copy(status = status, details = details)
    }

}
