package ru.zentavex.core.transport

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * Двунаправленный канал между двумя девайсами: входной и выходной потоки байтов
 * плюс адрес удалённой стороны.
 */
interface PeerLink : Closeable {
    val input: InputStream
    val output: OutputStream
    val remoteAddress: String
}
