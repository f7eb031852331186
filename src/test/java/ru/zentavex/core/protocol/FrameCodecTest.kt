package ru.zentavex.core.protocol

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

// Under Robolectric: outside it kotlin.random's first use breaks android.os.Build for the later tests.
@RunWith(AndroidJUnit4::class)
class FrameCodecTest {
    private val id = UUID.randomUUID().toString()

    private fun frame(length: Int, body: ByteArray = ByteArray(0)): DataInputStream {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply { writeInt(length); write(body) }
        return DataInputStream(ByteArrayInputStream(bytes.toByteArray()))
    }

    private fun frame(json: String) = json.encodeToByteArray().let { frame(it.size, it) }

    /** An envelope whose payload holds [value] as raw JSON. */
    private fun envelope(value: String) =
        """{"version":2,"id":"$id","sessionId":"$id","type":"CHAT_MESSAGE","timestamp":1,"payload":{"text":$value}}"""

    private fun refused(input: DataInputStream) = assertThrows(ProtocolException::class.java) { FrameCodec.read(input) }.message

    @Test fun lengthsOutside1To65536AreRefused() {
        assertEquals("Неверная длина кадра", refused(frame(0)))
        assertEquals("Неверная длина кадра", refused(frame(65537)))
        val big = Envelope.new(id, EventType.CHAT_MESSAGE, buildJsonObject { put("text", "я".repeat(33_000)) })
        assertEquals("Кадр слишком большой", assertThrows(ProtocolException::class.java) {
            FrameCodec.write(DataOutputStream(ByteArrayOutputStream()), big)
        }.message)
    }

    @Test fun nestingDeeperThan24IsRefusedOutsideStrings() {
        // The envelope and its payload are two levels already: 22 more make 24.
        FrameCodec.read(frame(envelope("[".repeat(22) + "]".repeat(22))))
        assertEquals("Слишком сложное сообщение", refused(frame(envelope("[".repeat(23) + "]".repeat(23)))))
        // Brackets inside a string, even after an escaped quote, are text.
        val read = FrameCodec.read(frame(envelope("\"\\\"" + "[".repeat(30) + "\"")))
        assertEquals("\"" + "[".repeat(30), wireJson.decodeFromJsonElement(ChatPayload.serializer(), read.payload).text)
    }

    @Test fun invalidUtf8IsRefused() {
        // 0xFF never occurs in UTF-8.
        val body = envelope("\"Привет\"").encodeToByteArray().also { it[it.indexOf(0xD0.toByte())] = 0xFF.toByte() }
        assertEquals("Неверная кодировка сообщения", refused(frame(body.size, body)))
    }
}
