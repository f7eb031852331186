/*
 * Serializable player profile whose valid() requires a UUID id, a trimmed name of 1 to 32
 * characters with no control characters, and an avatar from 0 to 7.
 */
package ru.zentavex.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Profile(val id: String, val name: String, val avatar: Int) {
    fun valid(): Boolean =
        validUuid(id) && name.isNotBlank() && name == name.trim() && name.length <= 32 &&
            name.none { it.isISOControl() } && avatar in 0..7
}
