package ru.zentavex.core.session

import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.zentavex.MainActivity
import ru.zentavex.Peer
import ru.zentavex.Phones
import ru.zentavex.await
import ru.zentavex.body
import ru.zentavex.core.protocol.AckPayload
import ru.zentavex.core.protocol.ChatPayload
import ru.zentavex.core.protocol.ErrorPayload
import ru.zentavex.core.protocol.EventType
import ru.zentavex.navigation.TravelViewModel

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule val phones = Phones()
    private val store get() = phones.session.store

    private fun messages(session: String) = runBlocking { store.messages(session, 100).first() }

    /** MainActivity in front, and the TravelViewModel Hilt gives it. */
    private fun front(): Pair<ActivityScenario<MainActivity>, TravelViewModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var model: TravelViewModel? = null
        scenario.onActivity { model = ViewModelProvider(it)[TravelViewModel::class.java] }
        return scenario to model!!
    }

    private fun chat(text: String) = body(ChatPayload(text))

    @Test fun sentTextIsStoredQueuedWrittenAndDeliveredOnAck() {
        val peer = phones.joined()
        val (_, model) = front()
        var sent = false
        model.send(" Привет ") { sent = true }
        await { sent }
        val row = messages(peer.session).single { it.kind == "out" }
        assertEquals("Привет" to false, row.text to row.delivered)
        assertEquals(listOf(row.id), runBlocking { store.pending(peer.session) }.map { it.id })

        val frame = peer.read(EventType.CHAT_MESSAGE)
        assertEquals(row.id to chat("Привет"), frame.id to frame.payload)
        peer.ack(frame)
        await { messages(peer.session).single { it.kind == "out" }.delivered }
        assertTrue(runBlocking { store.pending(peer.session) }.isEmpty())
    }

    @Test fun receivedMessageIsStoredOnceAndAckedEachTime() {
        val peer = phones.joined()
        val frame = peer.send(EventType.CHAT_MESSAGE, chat("Как дела?"))
        assertEquals(body(AckPayload(frame.id)), peer.read(EventType.ACK).payload)
        peer.write(frame)
        assertEquals(body(AckPayload(frame.id)), peer.read(EventType.ACK).payload)
        assertEquals(listOf("Как дела?"), messages(peer.session).filter { it.kind == "in" }.map { it.text })
    }

    @Test fun blankTextOrNoConversationGivesTheNotice() {
        val (_, model) = front()
        model.send("Привет") {}
        await { model.notice.value != null }
        assertEquals("Введите сообщение и подключите собеседника", model.notice.value)

        val peer = phones.joined()
        model.notice.value = null
        model.send("   ") {}
        await { model.notice.value != null }
        assertEquals("Введите сообщение и подключите собеседника", model.notice.value)
        assertTrue(messages(peer.session).none { it.kind == "out" })
    }

    @Test fun malformedChatMessageIsReportedAndDropsTheLink() {
        val peer = phones.joined()
        peer.send(EventType.CHAT_MESSAGE, buildJsonObject { put("words", "Привет") })
        assertEquals(body(ErrorPayload("Неверное сообщение чата")), peer.read(EventType.ERROR).payload)
        await { !peer.socket.isConnected }
        assertEquals(ConnectionStatus.RETRY, phones.session.state.value.status)
        assertTrue(messages(peer.session).none { it.kind == "in" })
    }

    @Test fun receivedMessageNotifiesOnlyInTheBackground() {
        // Android starts the manifest's providers (ProcessLifecycleInitializer) with the process;
        // Robolectric keeps one process for all tests and starts them only when asked.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val peer = phones.joined()
        val (scenario, _) = front()
        val notifications = shadowOf(phones.app.getSystemService(NotificationManager::class.java))
        val first = peer.send(EventType.CHAT_MESSAGE, chat("Ты здесь?"))
        // Frames are taken in order: the PONG follows the first message's whole handling.
        peer.send(EventType.PING)
        peer.read(EventType.PONG)
        assertNull(notifications.getNotification(first.id, 20))

        scenario.moveToState(Lifecycle.State.CREATED)
        // ProcessLifecycleOwner reports the stop after its own short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val second = peer.send(EventType.CHAT_MESSAGE, chat("Ау"))
        await { notifications.getNotification(second.id, 20) != null }
        assertEquals("Аня", notifications.getNotification(second.id, 20).extras.getString("android.title"))
    }
}
