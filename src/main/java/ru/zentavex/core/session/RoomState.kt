/*
 * Immutable snapshot of the connection status, current conversation and detail text, which starts
 * idle with neither.
 */
package ru.zentavex.core.session

data class RoomState(
    val status: ConnectionStatus = ConnectionStatus.IDLE,
    val conversation: Conversation? = null,
    val details: String? = null,
)
