/*
 * Two composable screens for two-player games inside a conversation. The catalog lists the
 * available game kinds and, when a record exists, offers a card to reopen it. The match screen
 * renders one record by its phase: an invitation, then play, then the end. Neither screen changes
 * the record itself. Every choice goes out through the callbacks, and `action` carries an event
 * type, the record and an optional move, so the display changes only when the caller passes a new
 * record. Most controls are disabled unless the room status is CONNECTED.
 */
package ru.zentavex.features.lobby

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.session.ConnectionStatus
import ru.zentavex.core.session.RoomState
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GamePanel
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Move
import ru.zentavex.ui.components.PageColumn
import ru.zentavex.ui.components.ScreenHeading

/** The games catalog: start an invite or come back to the saved game. */
@Composable
fun Catalog(room: RoomState, game: GameRecord?, open: () -> Unit, invite: (GameKind) -> Unit) = PageColumn {
    // The subtitle depends only on the connection status, not on whether a game exists.
    ScreenHeading(
        "Игры",
        if (room.status == ConnectionStatus.CONNECTED) "Выберите игру для двоих." else "Подключите собеседника, чтобы начать партию.",
    )
    // The card for the current game appears in every phase, including ENDED, and reopens it
    // through `open`.
    game?.let { ElevatedCard(onClick = open, modifier = Modifier.fillMaxWidth()) { GameInfo(it) } }
    Games.available.forEach { kind ->
        val enabled = room.status == ConnectionStatus.CONNECTED && (game == null || game.phase == GamePhase.ENDED)
        Card(onClick = { invite(kind) }, modifier = Modifier.fillMaxWidth(), enabled = enabled) { KindInfo(kind) }
    }
}

/** A game session: invite → play → rematch/end. [game] is null until an invitation or a saved game exists. */
@Composable
fun Match(
    room: RoomState,
    game: GameRecord?,
    catalog: () -> Unit,
    action: (EventType, GameRecord, Move?) -> Unit,
) = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp),
    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // `me` is null when the room has no conversation.
    val me = room.conversation?.side
    val connected = room.status == ConnectionStatus.CONNECTED
    // Without both a record and a local side nothing can be shown from the player's view, so only
    // a heading and a way back to the catalog appear.
    if (game == null || me == null) {
        ScreenHeading("Партия", "Здесь появится приглашение или сохранённая игра.")
        TextButton(catalog) { CatalogLabel() }
        return@Column
    }

    if (game.phase == GamePhase.INVITED) {
        // The inviter sees a waiting line and a cancel button. The invitee also gets an accept
        // button. Cancel and decline both send GAME_DECLINE and differ only in label.
        Text(if (game.inviter == me) "Ждём ответа собеседника" else "Собеседник предлагает сыграть")
        if (game.inviter != me) Button(onClick = { action(EventType.GAME_ACCEPT, game, null) }, enabled = connected) { AcceptLabel() }
        OutlinedButton(onClick = { action(EventType.GAME_DECLINE, game, null) }, enabled = connected) { Text(if (game.inviter == me) "Отменить" else "Отклонить") }
        return@Column
    }

    // The ENDED branches come first, so turn is ignored once a game is over. A finished game whose
    // winner is neither side falls back to `result`, or an empty string when `result` is null.
    val status = when {
        game.phase == GamePhase.ENDED && game.winner == me -> "Вы победили"
        game.phase == GamePhase.ENDED && game.winner == me.other() -> "Победил собеседник"
        game.phase == GamePhase.ENDED -> game.result.orEmpty()
        game.turn == me -> "Ваш ход"
        else -> "Ход собеседника"
    }

    // The board takes input only while connected, ACTIVE and on the local turn. Each move goes out
    // as GAME_MOVE with the current record.
    GamePanel(game, me, enabled = connected && game.phase == GamePhase.ACTIVE && game.turn == me, status = status) { move ->
        action(EventType.GAME_MOVE, game, move)
    }

    // Draw offers and their answers are sent as special moves.
    if (game.phase == GamePhase.ACTIVE && (game.kind == GameKind.CHESS || game.kind == GameKind.CHECKERS)) when (game.drawOffer) {
        // `drawOffer` holds the offering side. When the opponent offered, the local player can
        // answer with accept or decline.
        me.other() -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { action(EventType.GAME_MOVE, game, Move("drawAccept")) }, enabled = connected) { DrawAcceptLabel() }
            TextButton(onClick = { action(EventType.GAME_MOVE, game, Move("drawDecline")) }, enabled = connected) { DrawDeclineLabel() }
        }
        // With no pending offer, only the side to move may offer a draw. Any other value, the
        // player's own offer, shows a passive note.
        null -> TextButton(onClick = { action(EventType.GAME_MOVE, game, Move("drawOffer")) }, enabled = connected && game.turn == me) { DrawOfferLabel() }
        else -> Text("Ничья предложена")
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (game.phase == GamePhase.ENDED) Button(onClick = { action(EventType.GAME_REMATCH, game, null) }, enabled = connected) { RematchLabel() }
        else {
            // Keyed by `game.id`, so each new game starts with the dialog closed, and saveable, so
            // an open dialog survives recreation.
            var confirm by rememberSaveable(game.id) { mutableStateOf(false) }
            TextButton(onClick = { confirm = true }, enabled = connected) { EndGameLabel() }
            // GAME_END is sent only from the confirm button, after the dialog closes. Dismissing
            // or cancelling sends nothing.
            if (confirm) AlertDialog(
                onDismissRequest = { confirm = false },
                confirmButton = { TextButton(onClick = { confirm = false; action(EventType.GAME_END, game, null) }) { ConfirmEndLabel() } },
                dismissButton = { TextButton(onClick = { confirm = false }) { CancelLabel() } },
                title = { EndGameTitle() }, text = { EndGameText() },
            )
        }
    }
}
