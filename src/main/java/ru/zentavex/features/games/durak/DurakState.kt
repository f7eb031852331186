package ru.zentavex.features.games.durak

import kotlinx.serialization.Serializable
import ru.zentavex.features.games.engine.Side

/**
 * Состояние партии в дурака.
 *
 * @param hands руки игроков
 * @param stock оставшаяся часть колоды
 * @param trump козырь
 * @param attacker атакующая сторона
 * @param phase фаза бутта
 * @param table карты бутта на столе
 */
@Serializable
data class DurakState(
    val hands: List<List<Int>>,
    val stock: List<Int>,
    val trump: Int,
    val attacker: Side,
    val cap: Int,
    val phase: BoutPhase = BoutPhase.ATTACK,
    val table: List<BoutCard> = emptyList(),
)
