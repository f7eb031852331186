/*
 * Runs a two-step handshake over a wire connection and returns the verified remote profile. Each
 * side sends HELLO with its own profile under its own id and checks the peer's HELLO. Both then
 * send SESSION_RESUME under a conversation id built from the two ids, and each checks that the
 * peer echoes the same id and profile. A watchdog started first closes the link after 12 seconds,
 * and every mismatch throws ProtocolException.
 */
package ru.zentavex.core.session

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.protocol.ProtocolException
import ru.zentavex.core.protocol.ResumePayload
import ru.zentavex.core.protocol.sessionIdFor
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.core.transport.PeerLink

internal suspend fun performHandshake(
    wire: WireConnection,
    local: Profile,
    link: PeerLink,
): Profile = coroutineScope {
    // Если рукопожатие не завершилось за отведённое время, линк закрывается.
    val deadline = launch {
        delay(12_000L)
        runCatching { link.close() }
    }
    try {
        wire.write(
            Envelope.new(
                sessionId = local.id,
                type = EventType.HELLO,
                payload = wireJson.encodeToJsonElement(ResumePayload(profile = local)).jsonObject,
            ),
        )
        // The payload decodes to null on any parse error, so a malformed greeting fails the check
        // below.
        val greeting = wire.read()
        val remote = payload<ResumePayload>(greeting)?.profile
        // A greeting is rejected if its sessionId is not the sender's profile id, or if the peer
        // claims the local id.
        if (greeting.type != EventType.HELLO || remote?.valid() != true ||
            greeting.sessionId != remote.id || remote.id == local.id
        ) {
            throw ProtocolException("Неверный профиль собеседника")
        }
        val conversationId = sessionIdFor(local.id, remote.id)
        wire.write(
            Envelope.new(
                sessionId = conversationId,
                type = EventType.SESSION_RESUME,
                payload = wireJson.encodeToJsonElement(ResumePayload(profile = local)).jsonObject,
            ),
        )
        val ready = wire.read()
        if (
            ready.type != EventType.SESSION_RESUME ||
            ready.sessionId != conversationId ||
            payload<ResumePayload>(ready)?.profile != remote
        ) {
            throw ProtocolException("Сессия не подтверждена")
        }
        return@coroutineScope remote
    } finally {
        // The watchdog is cancelled and joined on success and on failure, so it can never close
        // the link after this function returns.
        deadline.cancelAndJoin()
    }
}
