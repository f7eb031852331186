package ru.zentavex.features.games.tictactoe

import kotlinx.serialization.Serializable
import ru.zentavex.features.games.engine.Side

/**
 * Состояние партии. [cells] — 9 клеток; null значит пусто, иначе знак
 * (чей). [first] — кто ходит первым (на нём же первый поставленный знак).
 */
@Serializable
data class TicTacToeState(
    val cells: List<Side?>,
    val first: Side
)
