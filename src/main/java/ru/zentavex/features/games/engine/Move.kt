/*
 * A player's move from the client; -1 and an empty choice mean the field is unused.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.Serializable

@Serializable
data class Move(
    val action: String,
    val position: Int = -1,
    val target: Int = -1,
    val choice: String = ""
) {
    /**
     * Rules.apply rejects any move that fails these bounds before turn or draw checks.
     */
    fun valid(): Boolean =
        action.length in 1..20 && choice.length <= 50 && position in -1..99 && target in -1..99
}
