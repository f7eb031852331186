package ru.zentavex.core.session

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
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
    @get:Rule(order = 0) val phones = Phones()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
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

    private fun shown(text: String) = await(10) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Android starts the manifest's providers (ProcessLifecycleInitializer) with the process;
     * Robolectric keeps one process for all tests and starts them only when asked.
     */
    private fun processLifecycle() {
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /** The app leaves the screen; ProcessLifecycleOwner reports the stop after its own short delay. */
    private fun background(scenario: ActivityScenario<MainActivity>) {
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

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
        // The status follows the drop a moment after the socket closes.
        await { phones.session.state.value.status == ConnectionStatus.RETRY }
        assertTrue(messages(peer.session).none { it.kind == "in" })
    }

    @Test fun receivedMessageNotifiesOnlyInTheBackground() {
        processLifecycle()
        val peer = phones.joined()
        val (scenario, _) = front()
        val notifications = shadowOf(phones.app.getSystemService(NotificationManager::class.java))
        val first = peer.send(EventType.CHAT_MESSAGE, chat("Ты здесь?"))
        // Frames are taken in order: the PONG follows the first message's whole handling.
        peer.send(EventType.PING)
        peer.read(EventType.PONG)
        assertNull(notifications.getNotification(first.id, 20))

        background(scenario)
        val second = peer.send(EventType.CHAT_MESSAGE, chat("Ау"))
        await { notifications.getNotification(second.id, 20) != null }
        assertEquals("Аня", notifications.getNotification(second.id, 20).extras.getString("android.title"))
    }

    @Test @Config(qualifiers = "w411dp-h1200dp")
    fun chatShowsTheOldestMessageAtTheTopAndTheNewestAtTheBottom() {
        val peer = phones.joined()
        front()
        shown("Открыть чат")
        compose.onNodeWithText("Открыть чат").performClick()
        for (i in 1..3) {
            peer.send(EventType.CHAT_MESSAGE, chat("Вопрос $i"))
            peer.read(EventType.ACK)
            shown("Вопрос $i")
            compose.onNode(hasSetTextAction()).performTextInput("Ответ $i")
            compose.onNodeWithContentDescription("Отправить").performClick()
            peer.ack(peer.read(EventType.CHAT_MESSAGE))
        }
        shown("Ответ 3")
        val texts = (1..3).flatMap { listOf("Вопрос $it", "Ответ $it") }
        val tops = texts.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
    }

    @Test fun tappingTheMessageNotificationOpensTheChat() {
        processLifecycle()
        val peer = phones.joined()
        var (scenario, _) = front()
        shown("Открыть чат")
        background(scenario)
        val frame = peer.send(EventType.CHAT_MESSAGE, chat("Ау"))
        val notifications = shadowOf(phones.app.getSystemService(NotificationManager::class.java))
        await { notifications.getNotification(frame.id, 20) != null }
        val tap = shadowOf(notifications.getNotification(frame.id, 20).contentIntent).savedIntent
        // The single-top activity comes back to the front and gets the tap as a new intent.
        scenario.moveToState(Lifecycle.State.RESUMED)
        try {
            scenario.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, it, "onNewIntent", ClassParameter.from(Intent::class.java, tap)) }
            shown("Ау")
            compose.onNodeWithText("Сообщение").assertExists()
            // Opened cold by the tap, the app shows the chat; turning the phone after going Home stays Home.
            scenario.close()
            scenario = ActivityScenario.launch(tap)
            shown("Ау")
            compose.onNodeWithText("Главная").performClick()
            scenario.recreate()
            shown("Открыть чат")
            compose.onNodeWithText("Сообщение").assertDoesNotExist()
        } finally {
            // ProcessLifecycleOwner keeps its counts across tests: leave it stopped, as it was found.
            background(scenario)
        }
    }
}
