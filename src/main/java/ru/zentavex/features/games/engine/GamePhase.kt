/*
 * Serializable enum of the three game states: invited, active and ended.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.Serializable

@Serializable
enum class GamePhase { INVITED, ACTIVE, ENDED }
