/*
 * Exposes profile settings, room and Bluetooth state, paged conversation messages and the current
 * game as flows for the UI, and forwards user actions to Preferences and RoomSession inside
 * viewModelScope. Messages and game are both derived from the room state's conversation id, so
 * switching conversation swaps both streams. Rejected input or actions set a text in notice
 * instead of being thrown to the caller.
 */
package ru.zentavex.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.zentavex.core.bluetooth.ClassicBluetooth
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.session.RoomSession
import ru.zentavex.features.games.engine.GameCommand
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.profile.Preferences
import ru.zentavex.features.profile.ThemeMode

class TravelViewModel @Inject constructor(
    private val preferences: Preferences,
    private val session: RoomSession,
    val radio: ClassicBluetooth,
) : ViewModel() {
    /**
     * Starts collecting at once, but holds null until preferences emit their first value.
     */
    val settings = preferences.values.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val room = session.state
    val bluetooth = radio.state
    private val historyLimit = MutableStateFlow(HISTORY_PAGE)
    /**
     * Pairs the current conversation id with the page limit, and flatMapLatest cancels the
     * previous query whenever either changes; with no conversation it emits an empty list.
     */
    val messages = combine(room, historyLimit) { state, limit -> state.conversation?.id to limit }
        .flatMapLatest { (id, limit) -> id?.let { session.store.messages(it, limit) } ?: flowOf(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Emits null while no conversation is open.
     */
    val game = room.flatMapLatest { state -> state.conversation?.id?.let(session.store::game) ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val notice = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch { session.restoreLastConversation() }
    }

    fun moreHistory() {
        // The limit grows by one page per call, so after two calls it is 300.
        historyLimit.value += HISTORY_PAGE
    }

    fun profile(name: String, avatar: Int, saved: () -> Unit = {}) = viewModelScope.launch {
        try {
            preferences.profile(name, avatar); saved()
        } catch (e: IllegalArgumentException) {
            notice.value = "Введите имя до 32 символов"
        }
    }

    fun theme(theme: ThemeMode) = viewModelScope.launch { preferences.theme(theme) }
    fun send(text: String, sent: () -> Unit) = viewModelScope.launch {
        if (session.send(text)) sent() else notice.value = "Введите сообщение и подключите собеседника"
    }

    /**
     * A new game gets a random id and starts at revision 0.
     */
    fun invite(kind: GameKind) = action(EventType.GAME_INVITE, GameCommand(UUID.randomUUID().toString(), 0, kind))
    fun play(type: EventType, record: GameRecord, move: Move? = null) =
        action(type, GameCommand(record.id, record.revision, move = move))
    private fun action(type: EventType, command: GameCommand) = viewModelScope.launch {
        // A false result from the session is reported through notice.
        if (!session.game(type, command)) notice.value = "Действие недоступно. Проверьте связь и состояние партии."
    }

    private companion object {
        // Number of history messages loaded initially and per "more history" request
        const val HISTORY_PAGE = 100
    }
}
