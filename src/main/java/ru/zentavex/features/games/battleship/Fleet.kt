package ru.zentavex.features.games.battleship

import kotlinx.serialization.Serializable

/**
 * Все корабли одной стороны.
 *
 * @param ships список кораблей; корабль — список его клеток.
 * @param shots выстрелы, уже сделанные по этому флоту.
 */
@Serializable
data class Fleet(
    val ships: List<List<Int>>,
    val shots: Set<Int> = emptySet(),
)
