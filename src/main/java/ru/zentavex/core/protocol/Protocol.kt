/*
 * Shared protocol constants and checks: the JSON config, the event types in the reliable set, and
 * validators for UUID strings and chat text.
 */
package ru.zentavex.core.protocol

import java.util.UUID

import kotlinx.serialization.json.Json

const val PROTOCOL_VERSION = 2

const val MAX_FRAME_BYTES = 64 * 1024

const val MAX_CHAT_LENGTH = 2000

val wireJson: Json = Json {
    encodeDefaults = true
}

val reliableTypes: Set<EventType> = setOf(
    EventType.CHAT_MESSAGE,
    EventType.GAME_INVITE,
    EventType.GAME_ACCEPT,
    EventType.GAME_DECLINE,
    EventType.GAME_MOVE,
    EventType.GAME_STATE,
    EventType.GAME_END,
    EventType.GAME_REMATCH,
)

/**
 * Only the canonical lowercase form passes, because the parsed UUID must print back exactly as
 * given, and a parse failure yields false.
 */
fun validUuid(value: String): Boolean =
    value.length == 36 && runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

/** Детерминированный UUID без общего секрета. */
fun sessionIdFor(first: String, second: String): String =
    UUID.nameUUIDFromBytes(listOf(first, second).sorted().joinToString(":").encodeToByteArray()).toString()

fun validChat(text: String): Boolean =
    text.isNotBlank() && text.length <= MAX_CHAT_LENGTH && text.all {
        // Newline and tab are the only control characters allowed.
        !it.isISOControl() || it == '\n' || it == '\t'
    }
