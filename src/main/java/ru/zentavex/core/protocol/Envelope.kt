/*
 * Wraps an event of any type in a serializable record with version, id, session, type and time,
 * keeping the payload as untyped JSON.
 */
package ru.zentavex.core.protocol

import java.util.UUID
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

@Serializable
data class Envelope(
    @Required val version: Int = PROTOCOL_VERSION,
    val id: String,
    val sessionId: String,
    val type: EventType,
    val timestamp: Long,
    val payload: JsonObject,
) {
    companion object {
        /**
         * Fills a random UUID id, the current epoch-millisecond timestamp and the default version;
         * payload defaults to an empty object.
         */
        fun new(sessionId: String, type: EventType, payload: JsonObject = buildJsonObject {}) = Envelope(
            id = UUID.randomUUID().toString(),
            sessionId = sessionId,
            type = type,
            timestamp = System.currentTimeMillis(),
            payload = payload,
        )
    }
}
