/*
 * Draws a one-to-one chat screen with Compose. It has a header with the peer and game actions, a
 * banner for a pending invitation, the message list, an emoji strip and an input row. The caller
 * owns the draft text and all actions, and reaches them through callbacks. The screen itself keeps
 * only the emoji-strip toggle and the list scroll state. Messages come in oldest first and are
 * shown in a reversed LazyColumn, so the newest one sits at the bottom. MessageBubble styles each
 * row by its kind string.
 */
package ru.zentavex.features.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.zentavex.core.database.MessageRow
import ru.zentavex.core.protocol.MAX_CHAT_LENGTH
import ru.zentavex.core.session.ConnectionStatus
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.profile.avatars
import ru.zentavex.ui.components.Avatar
import ru.zentavex.ui.components.EmptyPanel

/**
 * Shared by every bubble and formats times as 24-hour hours and minutes, for example 14:05.
 */
private val clock = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The draft is never changed here. Every proposed text goes to edit, and only if it stays within
 * MAX_CHAT_LENGTH. When inMatch is true, the header and the invitation banner are hidden.
 */
@Composable fun Chat(
    room: RoomState,
    messages: List<MessageRow>,
    game: GameRecord?,
    draft: String,
    edit: (String) -> Unit,
    send: () -> Unit,
    invite: () -> Unit,
    match: () -> Unit,
    more: () -> Unit,
    inMatch: Boolean = false
) {
    val list = rememberLazyListState()
    val peer = room.conversation?.peer
    var emojiOpen by rememberSaveable { mutableStateOf(false) }
    // Keying the effect on the newest message id makes it rerun only when a new last message
    // arrives, not on every recomposition.
    val last = messages.lastOrNull()?.id
    // Follow new messages only while the list is showing the newest ones.
    LaunchedEffect(last) {
        // In the reversed layout, index 0 is the newest item. An index of 0 or 1 means the user is
        // at or next to the bottom, so the list scrolls. If the user has scrolled further up,
        // their position is kept.
        if (last != null && list.firstVisibleItemIndex <= 1) list.animateScrollToItem(0)
    }
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 16.dp)) {
        if (!inMatch) Row(
            Modifier.padding(vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // avatars is indexed by the peer's avatar value, and the placeholder glyph stands in
            // when there is no peer.
            Avatar(peer?.let { avatars[it.avatar] } ?: "◌")
            Column(Modifier.weight(1f)) {
                Text(peer?.name ?: "Чат", style = MaterialTheme.typography.titleLarge)
                // Without a peer, a fixed tagline is shown instead of the connection status.
                Text(
                    if (peer == null) "Общение рядом" else room.status.label,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The match button appears whenever any game record exists. Once that game has ENDED,
            // the invite button appears beside it as well.
            if (game != null) TextButton(match) { Icon(Icons.Default.SportsEsports, null) }
            // Invites are offered when there is no game or the last one has ended. They can only
            // be sent while the status is CONNECTED.
            if (game == null || game.phase == GamePhase.ENDED) TextButton(
                invite,
                enabled = room.status == ConnectionStatus.CONNECTED
            ) { Icon(Icons.Default.Casino, null) }
        }
        // The banner appears only for a game in the INVITED phase, and tapping it opens the match
        // through the same callback.
        if (!inMatch && game != null && game.phase == GamePhase.INVITED) Surface(
            match,
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Приглашение · ${game.kind.title}", Modifier.padding(12.dp)) }
        // Both branches take weight(1f), so the input row stays pinned to the bottom whether or
        // not the list is empty.
        if (messages.isEmpty()) Box(Modifier.weight(1f), Alignment.Center) {
            EmptyPanel(
                "◌",
                if (peer == null) "Подключите собеседника" else "Начните разговор",
                if (peer == null) "Создайте комнату или найдите второй телефон на главной."
                else "Отправьте сообщение или пригласите попутчика в игру."
            )
        } else LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            reverseLayout = true,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // asReversed puts the last message at item 0, which reverseLayout draws at the bottom.
            // Keying items by id keeps each item's position stable as new ones are added.
            items(messages.asReversed(), key = { it.id }) { MessageBubble(it) }
            // Items added last appear at the top in a reversed layout, so this "more" button sits
            // above the oldest message. It shows only once 100 or more messages are loaded.
            if (messages.size >= 100) item {
                TextButton(more, Modifier.fillMaxWidth()) { Icon(Icons.Default.ExpandLess, null) }
            }
        }
        if (emojiOpen) Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            listOf("🙂", "😂", "🚂", "❤️", "👍", "🎲").forEach {
                TextButton(
                    { if (draft.length + it.length <= MAX_CHAT_LENGTH) edit(draft + it) },
                    contentPadding = PaddingValues(5.dp)
                ) { Text(it, fontSize = 19.sp) }
            }
        }
        Row(
            Modifier.padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // The toggle is disabled until a peer exists. emojiOpen is saveable, so an open strip
            // survives configuration changes.
            TextButton(
                { emojiOpen = !emojiOpen },
                Modifier.width(48.dp),
                enabled = peer != null,
                contentPadding = PaddingValues(0.dp)
            ) { Icon(Icons.Default.EmojiEmotions, "Эмодзи") }
            OutlinedTextField(
                draft,
                { if (it.length <= MAX_CHAT_LENGTH) edit(it) },
                Modifier.weight(1f),
                enabled = peer != null,
                shape = RoundedCornerShape(22.dp),
                placeholder = { Text("Сообщение") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (draft.isNotBlank()) send() }),
                maxLines = 4
            )
            Button(
                send,
                Modifier.size(48.dp),
                enabled = peer != null && draft.isNotBlank(),
                shape = CircleShape,
                contentPadding = PaddingValues(0.dp)
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
        }
    }
}

/**
 * Aligns "in" rows to the start and "out" rows to the end. All other kinds are centered. "system"
 * rows are drawn as a plain caption, and any other kind gets a centered bubble.
 */
@Composable private fun MessageBubble(message: MessageRow) {
    val mine = message.kind == "out"
    Box(
        Modifier.fillMaxWidth(),
        when (message.kind) {
            "in" -> Alignment.CenterStart; "out" -> Alignment.CenterEnd; else -> Alignment.Center
        }
    ) {
        if (message.kind == "system") Text(
            message.text,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        ) else Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(.83f)
        ) {
            Column(Modifier.padding(horizontal = 13.dp, vertical = 9.dp)) {
                Text(message.text)
                Text(
                    Instant.ofEpochMilli(message.time).atZone(ZoneId.systemDefault()).format(clock) + if (mine) {
                        if (message.delivered) " · Доставлено" else " · В очереди"
                    } else "",
                    Modifier.align(Alignment.End),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
