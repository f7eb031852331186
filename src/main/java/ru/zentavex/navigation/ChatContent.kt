package ru.zentavex.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.zentavex.core.database.MessageRow
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.chat.Chat
import ru.zentavex.features.games.engine.GameRecord

/**
 * Renders the chat screen for the current room. Reading each State's value here makes this screen
 * recompose when the room, messages, game or draft change.
 */
@Composable
internal fun ChatContent(
    roomState: State<RoomState>,
    messages: State<List<MessageRow>>,
    gameState: State<GameRecord?>,
    draft: State<String>,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    gameMenu: () -> Unit,
    onMatchTab: () -> Unit,
    onMoreHistory: () -> Unit
) = Chat(roomState.value, messages.value, gameState.value, draft.value, onDraft, onSend, gameMenu, onMatchTab, onMoreHistory)
