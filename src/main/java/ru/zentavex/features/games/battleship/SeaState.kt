package ru.zentavex.features.games.battleship

import kotlinx.serialization.Serializable
import ru.zentavex.features.games.engine.Side

/**
 * Весь расклад одной партии: оба флота, сторона, которая ходит первой,
 * и стороны, уже готовые к игре.
 *
 * @param ready стороны, которые уже расставили корабли и нажали «Готово».
 */
@Serializable
data class SeaState(
    val fleets: List<Fleet>,
    val first: Side,
    val ready: Set<Side> = emptySet(),
)
