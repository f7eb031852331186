package ru.zentavex.core.protocol

import kotlinx.serialization.Serializable

/**
 * Типы событий протокола: игровые события и технические кадры жизненного
 * цикла сессии.
 */
@Serializable
enum class EventType {
    /**
     * Serialized by constant name, so renaming a constant changes the wire format.
     */
    HELLO,
    CHAT_MESSAGE,
    GAME_INVITE,
    GAME_ACCEPT,
    GAME_DECLINE,
    GAME_MOVE,
    GAME_STATE,
    GAME_END,
    GAME_REMATCH,
    SESSION_RESUME,
    ACK,
    PING,
    PONG,
    ERROR
}
