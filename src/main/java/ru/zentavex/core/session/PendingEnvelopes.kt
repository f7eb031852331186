/*
 * Returns the store's queued outgoing envelopes for this conversation's id.
 */
package ru.zentavex.core.session

import ru.zentavex.core.protocol.Envelope

internal suspend fun RoomSession.pendingEnvelopes(session: Conversation): List<Envelope> {
    return store.pending(session.id)
}
