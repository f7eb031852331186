/*
 * Holds a serializable chess position: board text, sides, castling flags, optional en-passant
 * index, half-move count, history and taken pieces.
 */
package ru.zentavex.features.games.chess

import kotlinx.serialization.Serializable
import ru.zentavex.features.games.engine.Side

@Serializable
data class ChessState(
    val board: String,
    val white: Side,
    val next: Side,
    val castling: Int = 0b1111,
    val enPassant: Int? = null,
    val halfMoves: Int = 0,
    val history: List<String> = emptyList(),
    val taken: String = "",
)
