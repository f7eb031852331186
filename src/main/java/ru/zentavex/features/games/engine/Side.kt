/*
 * The two seats in a game; other() gives the opponent.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.Serializable

@Serializable
enum class Side { FIRST, SECOND; fun other() = if (this == FIRST) SECOND else FIRST }
