/*
 * Implements tic-tac-toe as a Rules object: start builds an empty nine-cell board, move checks and
 * places one mark, then reports a win, a draw or the next turn, and validateView accepts JSON only
 * if it decodes to a nine-cell state. Each move returns a new Position and leaves the old state
 * unchanged.
 */
package ru.zentavex.features.games.tictactoe

import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Position
import ru.zentavex.features.games.engine.Rules
import ru.zentavex.features.games.engine.Side
import kotlinx.serialization.json.JsonObject

/**
 * Крестики‑нолики 3×3 на контракте [Rules].
 *
 * - Поле — 9 клеток (null — пусто; иначе владелец знака).
 * - Ход: `Move(action = "mark", position = 0..8)` в свободную клетку.
 * - Победа по 8 линиям; 9 занятых без победы — ничья.
 * - Первым ходит `first`, знаки чередуются.
 */
object TicTacToe : Rules<TicTacToeState>(TicTacToeState.serializer()) {

    /**
     * Indices run row by row, so index 4 is the centre and lies on four lines.
     */
    private val lines = listOf(
        listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8), // ряды
        listOf(0, 3, 6), listOf(1, 4, 7), listOf(2, 5, 8), // столбцы
        listOf(0, 4, 8), listOf(2, 4, 6) // диагонали
    )

    override fun start(first: Side) = Position(TicTacToeState(List(9) { null }, first), first)

    override fun move(state: TicTacToeState, actor: Side, move: Move): Position<TicTacToeState>? {
        if (move.action != "mark") return null
        // Indices outside the board, such as 9 or -1, give null.
        if (move.position !in state.cells.indices) return null
        if (state.cells[move.position] != null) return null

        // The list is copied so the input state is never modified.
        val cells = state.cells.toMutableList()
        cells[move.position] = actor
        val next = state.copy(cells = cells)

        // The win check runs before the draw check, so a ninth mark that completes a line counts
        // as a win.
        if (lines.any { line -> line.all { cells[it] == actor } }) {
            return Position(next, turn = null, winner = actor, result = "Три в ряд")
        }
        if (cells.all { it != null }) {
            return Position(next, turn = null, result = "Ничья")
        }
        // The turn passes to the other side only when the game continues.
        return Position(next, turn = actor.other())
    }

    override fun validateView(position: JsonObject): Boolean = runCatching {
        // Any decoding failure gives false instead of an exception.
        wireJson.decodeFromJsonElement(TicTacToeState.serializer(), position).cells.size == 9
    }.getOrDefault(false)
}
