package ru.zentavex.features.games.durak

import kotlinx.serialization.Serializable
import ru.zentavex.features.games.engine.Side

/**
 * Сериализуемое представление партии в дурака: карты в руке, количество карт
 * соперника и в колоде, козырь, атакующая сторона, фаза розыгрыша и карты на столе.
 */
@Serializable
data class DurakView(
    val hand: List<Int>,
    val rivalCount: Int,
    val stockCount: Int,
    val trumpSuit: Int,
    val exposedTrump: Int?,
    val attacker: Side,
    val cap: Int,
    val phase: BoutPhase,
    val table: List<BoutCard>,
)
