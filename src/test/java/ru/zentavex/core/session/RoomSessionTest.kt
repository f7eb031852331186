/*
 * Runs the Bluetooth room session end to end against a scripted peer. The Phones rule starts the
 * app as host, guest or resumer, and the peer drives the handshake from the other side. The tests
 * read back RoomState, the store's message log, the foreground notification and the saved
 * preferences. The reconnect tests drop the link and then bring up a new hosting peer with the
 * same profile, so the conversation id carries over.
 */
package ru.zentavex.core.session

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zentavex.ListeningAdapter
import ru.zentavex.Peer
import ru.zentavex.Phones
import ru.zentavex.await
import ru.zentavex.body
import ru.zentavex.core.bluetooth.RoomService
import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.ResumePayload
import ru.zentavex.core.protocol.sessionIdFor
import ru.zentavex.features.profile.RoomLink
import ru.zentavex.features.profile.RoomRole

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ListeningAdapter::class])
class RoomSessionTest {
    @get:Rule val phones = Phones()
    /**
     * A getter, so every access takes a fresh snapshot of the state flow's value.
     */
    private val state get() = phones.session.state.value

    /**
     * The texts of up to 100 messages from the first list the store emits for the session.
     */
    private fun texts(session: String) = runBlocking { phones.session.store.messages(session, 100).first().map { it.text } }

    @Test fun hostAcceptsHandshakesAndRemembersThePeer() {
        val room = phones.room(RoomService.HOST)
        val peer = Peer.joining()
        val me = peer.handshake()
        await { state.status == ConnectionStatus.CONNECTED }
        assertEquals(peer.profile, state.conversation?.peer)
        assertEquals(listOf("Связь с Аня установлена"), texts(peer.session))
        // The foreground service's notification follows the status and offers to end the link.
        val notifications = shadowOf(phones.app.getSystemService(NotificationManager::class.java))
        // await polls because the notification is updated only after the status changes.
        await { notifications.getNotification(10)?.extras?.getString("android.text") == "На связи" }
        assertEquals("Завершить соединение", notifications.getNotification(10).actions.single().title)
        runBlocking {
            // The conversation can be restored from the peer's address, and the preferences record
            // the role and the address.
            assertEquals(state.conversation, room.session.store.restore(Peer.ADDRESS, me))
            assertEquals(RoomLink(RoomRole.HOST, Peer.ADDRESS), room.preferences.current().room)
        }
    }

    @Test fun guestConnectsToTheAddressAndHandshakes() {
        val peer = phones.joined()
        assertEquals(peer.session, state.conversation?.id)
        assertEquals(peer.profile, state.conversation?.peer)
    }

    @Test fun stopClosesTheLinkKeepsTheConversationAndResumeReconnects() {
        val peer = phones.joined()
        // Stopping drops the status to IDLE but keeps the conversation.
        phones.stop()
        assertFalse(peer.socket.isConnected)
        assertEquals(RoomState(ConnectionStatus.IDLE, state.conversation), state)
        assertEquals(peer.session, state.conversation?.id)
        peer.close()
        // The break message appears once the peer's side of the socket is closed too.
        await { "Соединение прервано" in texts(peer.session) }

        // A new hosting peer with the same profile. The session id is computed from both profile
        // ids, so RESUME lands in the same conversation.
        val again = Peer.hosting(peer.profile)
        phones.room(RoomService.RESUME)
        again.handshake()
        await { state.status == ConnectionStatus.CONNECTED }
        assertEquals(peer.session, state.conversation?.id)
    }

    /** Bluetooth on the app's phone turns [on] or off; Android tells the app. */
    private fun bluetooth(on: Boolean) {
        shadowOf(Peer.adapter()).setEnabled(on)
        phones.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    @Test fun bluetoothOffWaitsAndReconnectsWhenItIsOn() {
        val peer = phones.joined()
        // Bluetooth goes off and the link drops with it.
        bluetooth(false)
        peer.close()
        await { "Соединение прервано" in texts(peer.session) }
        // Right after the drop the session retries; only later does it settle on BLUETOOTH_OFF.
        assertEquals(ConnectionStatus.RETRY, state.status)
        await { state.status == ConnectionStatus.BLUETOOTH_OFF }
        val again = Peer.hosting(peer.profile)
        // Turning Bluetooth back on is enough for the session to connect again without a new
        // start.
        bluetooth(true)
        again.handshake()
        await { state.status == ConnectionStatus.CONNECTED }
        assertEquals(peer.session, state.conversation?.id)
    }

    @Test fun pingIsAnsweredWithPong() {
        val peer = phones.joined()
        peer.send(EventType.PING)
        // The PONG carries the same session id as the PING.
        assertEquals(peer.session, peer.read(EventType.PONG).sessionId)
    }

    @Test fun refusedHandshakesShowTheProtocolMessageAndRetry() {
        var peer = Peer.hosting()
        val room = phones.room(RoomService.GUEST, Peer.ADDRESS)
        // A HELLO under an id other than the peer's own.
        peer.write(Envelope.new(UUID.randomUUID().toString(), EventType.HELLO, body(ResumePayload(peer.profile))))
        // details holds the text shown to the user.
        await { state.details == "Неверный профиль собеседника" }
        assertEquals(ConnectionStatus.RETRY, state.status)

        peer = Peer.hosting()
        val me = runBlocking { room.preferences.current().profile!! }
        // This HELLO is correct; only the confirmation that follows is wrong.
        peer.write(Envelope.new(peer.profile.id, EventType.HELLO, body(ResumePayload(peer.profile))))
        // The confirmation carries another profile than the HELLO.
        val other = peer.profile.copy(name = "Не Аня")
        // The session id is computed from both profile ids as the app expects, so only the profile
        // in the payload fails the check.
        peer.write(Envelope.new(sessionIdFor(me.id, peer.profile.id), EventType.SESSION_RESUME, body(ResumePayload(other))))
        await { state.details == "Сессия не подтверждена" }
        assertEquals(ConnectionStatus.RETRY, state.status)
    }

    @Test fun anotherProtocolVersionIsAnError() {
        val peer = Peer.hosting()
        phones.room(RoomService.GUEST, Peer.ADDRESS)
        // raw sends the envelope as given, here with version 3. Unlike the refused handshakes,
        // this ends in ERROR rather than RETRY.
        peer.raw(Envelope.new(peer.profile.id, EventType.HELLO, body(ResumePayload(peer.profile))).copy(version = 3))
        await { state.status == ConnectionStatus.ERROR }
        assertEquals("Версия приложения собеседника несовместима", state.details)
    }
}
