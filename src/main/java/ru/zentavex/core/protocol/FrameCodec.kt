/*
 * write validates the envelope before encoding it with wireJson, then sends the length, the body
 * and a flush. read reverses these steps: it bounds the length, decodes UTF-8 strictly, caps
 * nesting, parses, and validates last. Callers therefore only receive frames whose version, UUIDs
 * and non-negative timestamp passed the same checks as outgoing frames.
 */
package ru.zentavex.core.protocol

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.CharacterCodingException
import kotlinx.serialization.SerializationException

/**
 * Запись и разбор кадров: длина тела (Int) и JSON в UTF-8. Ошибки формата
 * приводят к ProtocolException, чужая версия протокола — к VersionMismatch.
 */
object FrameCodec {
    fun write(out: DataOutputStream, frame: Envelope) {
        // Validating before encoding means an invalid envelope never reaches the stream.
        validate(frame)
        val body = wireJson.encodeToString(Envelope.serializer(), frame).encodeToByteArray()
        // Uses the same 1..MAX_FRAME_BYTES bound as read(), so every written frame can be read back.
        if (body.size !in 1..MAX_FRAME_BYTES)
            throw ProtocolException("Кадр слишком большой")
        out.writeInt(body.size)
        out.write(body)
        out.flush()
    }

    fun read(input: DataInputStream): Envelope {
        val length = input.readInt()
        // This check runs before allocating, so a corrupt length cannot request a negative or
        // oversized buffer; a length of zero is rejected too.
        if (length !in 1..MAX_FRAME_BYTES)
            throw ProtocolException("Неверная длина кадра")
        val body = ByteArray(length)
        input.readFully(body)
        val text = try {
            body.decodeToString(throwOnInvalidSequence = true)
        } catch (error: CharacterCodingException) {
            throw ProtocolException("Неверная кодировка сообщения", error)
        }
        // This runs on the raw text before parsing, so deeply nested input fails without reaching
        // the JSON decoder.
        limitNesting(text)
        val frame = try {
            wireJson.decodeFromString(Envelope.serializer(), text)
        } catch (error: SerializationException) {
            throw ProtocolException("Неверный формат сообщения", error)
        }
        validate(frame)
        return frame
    }

    private fun validate(frame: Envelope) {
        if (frame.version != PROTOCOL_VERSION) throw VersionMismatch(frame.version)
        if (!validUuid(frame.id) || !validUuid(frame.sessionId) || frame.timestamp < 0)
            throw ProtocolException("Неверные поля кадра")
    }

    /** Отклоняет JSON с вложенностью объектов и массивов глубже 24 уровней. */
    private fun limitNesting(value: String) {
        var depth = 0
        var inString = false
        var escaped = false
        // Brackets inside string literals are ignored, and an escaped quote does not end the
        // string. Example: {"a":["]"]} reaches a depth of 2, because the ] inside the quoted
        // string is skipped.
        value.forEach { character ->
            if (inString) {
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
            } else when (character) {
                '"' -> inString = true
                '{', '[' -> if (++depth > 24)
                    throw ProtocolException("Слишком сложное сообщение")
                '}', ']' -> depth--
            }
        }
    }
}
