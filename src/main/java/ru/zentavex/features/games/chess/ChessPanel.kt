/*
 * Draws a chess screen in Compose: a status line with a check flag, the captured pieces of each
 * side, an 8x8 board, draw-claim controls and a promotion picker. Moves from Chess.legal decide
 * which cells can be clicked and which are highlighted. Clicking a destination of the selected
 * piece either sends a Move through the move callback or, when several moves reach that square,
 * stores it in target so that a dialog lists the choices. The selection, the target and the claim
 * toggle are keyed to the board and the side to move, so any move that changes the position resets
 * them.
 */
package ru.zentavex.features.games.chess

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.zentavex.R
import ru.zentavex.features.games.engine.GameStatus
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side
import ru.zentavex.ui.components.Board
import ru.zentavex.ui.components.BoardCell
import ru.zentavex.ui.components.TakenPieces
import ru.zentavex.ui.components.squareName

/**
 * Colour matrix that scales red, green and blue by 0.5, 0.4 and 0.34 and keeps alpha, darkening
 * the sprites of lowercase pieces.
 */
private val walnut =
    ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                0.5f,
                0f,
                0f,
                0f,
                0f,
                0f,
                0.4f,
                0f,
                0f,
                0f,
                0f,
                0f,
                0.34f,
                0f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f,
            ),
        ),
    )

/** Chess board with captured pieces, claim controls and a promotion dialog. */
@Composable
fun ChessPanel(
    state: ChessState,
    side: Side,
    enabled: Boolean,
    status: String,
    move: (Move) -> Unit,
) {
    // When disabled the list is empty, so no cell is enabled or highlighted and the promotion
    // dialog cannot open; it is recomputed only when state or enabled changes.
    val legal = remember(state, enabled) { if (enabled) Chess.legal(state) else emptyList() }
    // Keying on board and next drops the selection once a move is made; rememberSaveable keeps it
    // across configuration changes.
    var selected by rememberSaveable(state.board, state.next) { mutableStateOf<Int?>(null) }
    var target by rememberSaveable(state.board, state.next) { mutableStateOf<Int?>(null) }
    var claimOnMove by rememberSaveable(state.board, state.next) { mutableStateOf(false) }
    // True when the viewer plays the side stored in state.white; it flips the board and decides
    // which captures go above or below it.
    val white = side == state.white
    val art = ImageBitmap.imageResource(R.drawable.chess_pieces)
    // Uppercase letters are white pieces, so for a white viewer mine holds the lowercase pieces
    // taken, shown under the board.
    val mine = state.taken.filter { it.isUpperCase() != white }
    val theirs = state.taken.filter { it.isUpperCase() == white }

    // The side to move is the one tested for check: inCheck gets true when next equals white.
    GameStatus(status, if (Chess.inCheck(state.board, state.next == state.white)) "Шах" else null)
    TakenPieces(theirs.toList()) { piece ->
        ChessPiece(piece, art, Modifier.size(20.dp))
    }
    // The board is drawn flipped when the viewer plays black.
    Board(8, !white, 0.dp) { index ->
        val piece = state.board[index]
        // A square is dark when row plus column is odd, e.g. index 1 is row 0, column 1, sum 1, so
        // dark.
        val dark = (index / 8 + index % 8) % 2 == 1
        // Moves of the selected piece landing on this cell; more than one means a choice of
        // promotion piece.
        val destinations = legal.filter { it.from == selected && it.to == index }
        val source = legal.any { it.from == index }
        BoardCell(
            label = if (piece == '.' && destinations.isNotEmpty()) "·" else "",
            name = squareName(index) + ", " + pieceName(piece),
            color =
                when {
                    // The selected square and every reachable square share one highlight colour,
                    // ahead of the normal dark and light shades.
                    selected == index || destinations.isNotEmpty() -> Color(0xFFD59253)
                    dark -> Color(0xFF648B78)
                    else -> Color(0xFFF6DFC0)
                },
            enabled = source || destinations.isNotEmpty(),
            onClick = {
                when {
                    // A single matching move is sent at once, with kind "claim" instead of "slide"
                    // when the toggle asks to claim a draw with the move.
                    destinations.size == 1 -> {
                        val step = destinations.single()
                        move(Move(if (claimOnMove) "claim" else "slide", step.from, index))
                    }
                    // Several moves to this square open the promotion dialog; any other click on
                    // an enabled cell must be on a piece with moves, so it becomes the selection.
                    destinations.isNotEmpty() -> target = index
                    else -> selected = index
                }
            },
            textColor = Color(0xFF231911),
            square = true,
            coordinates = (if (index / 8 == (if (white) 7 else 0)) 'a' + index % 8 else null) to
                (if (index % 8 == (if (white) 0 else 7)) '8' - index / 8 else null),
            content =
                if (piece == '.') {
                    // Empty squares get no content, leaving only the label dot for reachable
                    // cells.
                    null
                } else {
                    { ChessPiece(piece, art, Modifier.fillMaxSize()) }
                },
        )
    }
    // Pieces captured by the viewer go below the board.
    TakenPieces(mine.toList()) { piece ->
        ChessPiece(piece, art, Modifier.size(20.dp))
    }
    if (enabled) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // If a draw can be claimed now, a button sends a bare claim; otherwise the chip
            // toggles sending the next move as a claim.
            if (Chess.canClaim(state)) {
                TextButton(onClick = { move(Move("claim")) }) { Text("Заявить ничью") }
            } else {
                FilterChip(
                    selected = claimOnMove,
                    onClick = { claimOnMove = !claimOnMove },
                    label = { Text("Ничья с ходом") },
                )
            }
        }
    }
    // Several steps to the same square are promotion choices; ask which piece to take.
    val options = target?.let { destination -> legal.filter { it.from == selected && it.to == destination } } ?: emptyList()
    // Dismissing or cancelling only clears target, so the piece stays selected.
    if (options.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { target = null },
            confirmButton = { TextButton(onClick = { target = null }) { Text("Отмена") } },
            title = { Text("На что превратить пешку?") },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Each button clears target before sending so the dialog closes, and passes
                    // the chosen promotion letter as a string.
                    options.forEach { step ->
                        TextButton(
                            onClick = {
                                target = null
                                move(
                                    Move(
                                        if (claimOnMove) "claim" else "slide",
                                        step.from,
                                        step.to,
                                        step.promotion.toString(),
                                    ),
                                )
                            },
                        ) {
                            // The glyph takes the case of the viewer's colour, whatever case the
                            // move stores.
                            val promotion =
                                if (side == state.white) step.promotion!!.uppercaseChar() else step.promotion!!.lowercaseChar()
                            Text(chessGlyph(promotion))
                        }
                    }
                }
            },
        )
    }
}

/** Sprite sheet 3x2: P N B on the top row, R Q K below; black pieces are tinted. */
@Composable
private fun ChessPiece(
    piece: Char,
    art: ImageBitmap,
    modifier: Modifier,
) {
    // The index gives the sprite cell: 'q' becomes 'Q' at index 4, so column 4 % 3 = 1, row 4 / 3
    // = 1.
    val order = "PNBRQK"
    val index = order.indexOf(piece.uppercaseChar())
    // Characters outside the six letters, such as '.', draw nothing.
    if (index == -1) return
    Canvas(modifier) {
        // Cell size uses integer division, so a sheet not divisible by 3 or 2 leaves its last
        // pixels unused.
        val cellW = art.width / 3
        val cellH = art.height / 2
        drawImage(
            art,
            srcOffset = IntOffset((index % 3) * cellW, (index / 3) * cellH),
            srcSize = IntSize(cellW, cellH),
            dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
            colorFilter = if (piece.isLowerCase()) walnut else null,
        )
    }
}

/**
 * Maps a piece letter to its Unicode chess symbol, white symbols for uppercase; any other
 * character gives an empty string.
 */
private fun chessGlyph(piece: Char): String =
    when (piece) {
        'K' -> "♔"
        'Q' -> "♕"
        'R' -> "♖"
        'B' -> "♗"
        'N' -> "♘"
        'P' -> "♙"
        'k' -> "♚"
        'q' -> "♛"
        'r' -> "♜"
        'b' -> "♝"
        'n' -> "♞"
        'p' -> "♟"
        else -> ""
    }

/**
 * Builds the spoken name of a square's piece for the cell label; an unknown character returns
 * "пусто" with no colour suffix.
 */
private fun pieceName(piece: Char): String {
    val name =
        when (piece.uppercaseChar()) {
            'K' -> "король"
            'Q' -> "ферзь"
            'R' -> "ладья"
            'B' -> "слон"
            'N' -> "конь"
            'P' -> "пешка"
            else -> return "пусто"
        }
    // Uppercase letters are white, every other piece letter is reported as black.
    return name + if (piece.isUpperCase()) ", белые" else ", чёрные"
}
