/*
 * Holds one event id string as a kotlinx-serializable payload.
 */
package ru.zentavex.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AckPayload(val eventId: String)
