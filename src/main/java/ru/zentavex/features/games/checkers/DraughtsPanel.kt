package ru.zentavex.features.games.checkers

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import ru.zentavex.features.games.engine.GameStatus
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side
import ru.zentavex.ui.components.Board
import ru.zentavex.ui.components.BoardCell
import ru.zentavex.ui.components.TakenPieces
import ru.zentavex.ui.components.squareName

/** Draughts board with taken pieces; moves are "slide" steps from Checkers.legal. */
@Composable
fun DraughtsPanel(
    state: DraughtsState,
    side: Side,
    enabled: Boolean,
    status: String,
    move: (Move) -> Unit,
) {
    // When disabled the list is empty, so no square shows hints and no tap can produce a move.
    val legal = remember(state, side, enabled) { if (enabled) Checkers.legal(state, side) else emptyList() }
    // Keyed on the board, so the selection resets after every step.
    var selected by rememberSaveable(state.board) { mutableStateOf<Int?>(null) }
    val white = side == state.white
    // Each side starts with 12 pieces. Victims of an unfinished series still stand on the board but
    // already count as taken.
    val standing = state.board.filterIndexed { index, piece -> piece != '.' && index !in state.captured }.lowercase()
    val own = if (white) 'w' else 'b'
    val rival = if (white) 'b' else 'w'

    GameStatus(status, if (state.forcedFrom != null) "Серия взятий" else null)
    // The player's own lost pieces are drawn above the board and the captured ones below it.
    TakenPieces(List(12 - standing.count { it == own }) { own }, lostDraught)
    Board(8, !white, 0.dp) { index ->
        val piece = state.board[index]
        // Pieces stand only on dark squares: odd row plus column.
        val dark = (index / 8 + index % 8) % 2 == 1
        val destinations = legal.filter { it.from == selected && it.to == index }
        val source = legal.any { it.from == index }
        BoardCell(
            label = if (piece == '.' && destinations.isNotEmpty()) "·" else "",
            name = squareName(index) + ", " + draughtName(piece),
            color = when {
                selected == index || destinations.isNotEmpty() -> Color(0xFFD59253)
                dark -> Color(0xFF648B78)
                else -> Color(0xFFF6DFC0)
            },
            enabled = source || destinations.isNotEmpty(),
            onClick = {
                // From and to fix the diagonal and so the victim, so at most one step matches.
                val step = destinations.firstOrNull()
                if (step != null) move(Move("slide", step.from, step.to)) else selected = index
            },
            textColor = Color(0xFF231911),
            square = true,
            coordinates = (if (index / 8 == (if (white) 7 else 0)) 'a' + index % 8 else null) to
                (if (index % 8 == (if (white) 0 else 7)) '8' - index / 8 else null),
            content = if (piece == '.') null else { { Draught(piece, Modifier.fillMaxSize().padding(4.dp)) } },
        )
    }
    TakenPieces(List(12 - standing.count { it == rival }) { rival }, capturedDraught)
}

/** A draught as a solid circle: light for white, dark for black; a king carries a gold centre. */
@Composable
fun Draught(piece: Char, modifier: Modifier) {
    val white = piece.lowercaseChar() == 'w'
    Canvas(modifier) {
        drawCircle(if (white) Color(0xFFF8F1E3) else Color(0xFF2B211A))
        // The rim keeps a light piece readable on a light background.
        drawCircle(Color(0xFF231911), radius = size.minDimension * 0.47f, style = Stroke(size.minDimension * 0.06f))
        if (piece.isUpperCase()) drawCircle(Color(0xFFD3A75B), radius = size.minDimension / 5)
    }
}

private fun draughtName(piece: Char): String = when (piece) {
    'w' -> "белая шашка"
    'W' -> "белая дамка"
    'b' -> "чёрная шашка"
    'B' -> "чёрная дамка"
    else -> "пусто"
}
