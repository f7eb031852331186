/*
 * Serializable wrapper that carries one Profile and nothing else.
 */
package ru.zentavex.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ResumePayload(val profile: Profile)
