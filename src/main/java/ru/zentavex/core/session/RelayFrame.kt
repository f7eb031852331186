/*
 * Hands an incoming frame, with its wire and conversation, to the session's receive member.
 */
package ru.zentavex.core.session

import ru.zentavex.core.protocol.Envelope

internal suspend fun RoomSession.relayFrame(
    wire: WireConnection,
    session: Conversation,
    frame: Envelope,
) {
    receive(wire, session, frame)
}
