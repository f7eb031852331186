package ru.zentavex.features.games.durak

import kotlinx.serialization.Serializable

/**
 * A null defense means the attack card is not beaten yet.
 */
@Serializable
data class BoutCard(
    val attack: Int, // id карты в колоде
    val defense: Int? = null, // id карты защиты
)
