package ru.zentavex.features.games.checkers

import kotlinx.serialization.Serializable
import ru.zentavex.features.games.engine.Side

/**
 * Состояние шашечной партии.
 */
@Serializable
data class DraughtsState(
    val board: String,
    val white: Side,
    val forcedFrom: Int? = null,
    val captured: Set<Int> = emptySet(),
    val kingPlies: Int = 0,
    val balancePlies: Int = 0,
    val shortEndPlies: Int = 0,
    val history: List<String> = emptyList(),
)
