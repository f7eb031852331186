package ru.zentavex.core.transport

/**
 * Транспорт соединения двух игроков. Функции приостановимые.
 */
interface Transport {
    /** Принять входящее соединение. */
    suspend fun accept(): PeerLink

    /** Подключиться по адресу [address]. */
    suspend fun connect(address: String): PeerLink
}
