/*
 * Serializable payload that carries a single error message text.
 */
package ru.zentavex.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(val message: String)
