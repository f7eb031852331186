/*
 * Conversation with a peer, where the FIRST side holds authority.
 */
package ru.zentavex.core.session

import ru.zentavex.core.protocol.Profile
import ru.zentavex.features.games.engine.Side

data class Conversation(val id: String, val peer: Profile, val side: Side) {
    val authority: Boolean get() = side == Side.FIRST
}
