/*
 * Serializable snapshot of one game, holding its kind, phase, inviter, revision counter, current
 * turn, JSON position and outcome fields.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GameRecord(
    val id: String, val kind: GameKind, val phase: GamePhase, val inviter: Side,
    val revision: Int = 0, val turn: Side? = null, val position: JsonObject? = null,
    val winner: Side? = null, val result: String? = null, val drawOffer: Side? = null,
)
