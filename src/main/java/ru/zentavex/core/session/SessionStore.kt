package ru.zentavex.core.session

import kotlinx.serialization.serializer

import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.wireJson

// Декодирует полезную нагрузку кадра; при ошибке разбора возвращает null.
inline fun <reified T> payload(frame: Envelope): T? = runCatching {
    // runCatching also catches a missing serializer for T, so that case returns null too.
    wireJson.decodeFromJsonElement(wireJson.serializersModule.serializer<T>(), frame.payload)
}.getOrNull()
