/*
 * Records a system message in the conversation saying the connection was interrupted.
 */
package ru.zentavex.core.session

internal suspend fun RoomSession.notifyInterrupted(session: Conversation) {
    store.system(session.id, "Соединение прервано")
}
