/*
 * Holds one text string as a kotlinx-serializable payload.
 */
package ru.zentavex.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChatPayload(val text: String)
