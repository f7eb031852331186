/*
 * Serializable game message holding an id and revision, plus an optional kind and move, both null
 * by default.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.Serializable

@Serializable
data class GameCommand(
    val gameId: String,
    val revision: Int,
    val kind: GameKind? = null,
    val move: Move? = null,
)
