package ru.zentavex.features.games.battleship

import kotlinx.serialization.Serializable

/** Состояние морского боя для клиента: своё поле, поле соперника и число оставшихся кораблей. */
@Serializable
data class SeaView(
    val own: List<SeaCell>,
    val rival: List<SeaCell>,
    val setup: Boolean,
    val ownRemaining: Int,
    val rivalRemaining: Int,
    val ownShips: List<List<Int>> = emptyList(),
)
