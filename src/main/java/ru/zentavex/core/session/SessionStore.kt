/*
 * Keeps conversations in a Room database: peer profiles, chat messages, an outbox of serialized
 * frames, per-frame receipts and game records. Each outgoing chat or game frame goes into the
 * outbox in the same transaction as its local effect. Later, pending reads the outbox back for
 * sending and confirm marks acknowledged messages delivered. Incoming frames pass through receive,
 * which uses receipt rows to ignore frames it has already seen. The authority side applies game
 * commands itself and queues a GAME_STATE view projected for Side.SECOND. The other side only
 * queues commands and stores the states it receives.
 */
package ru.zentavex.core.session

import androidx.room.withTransaction
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import ru.zentavex.core.database.GameRow
import ru.zentavex.core.database.MessageRow
import ru.zentavex.core.database.OutboxRow
import ru.zentavex.core.database.PastGameRow
import ru.zentavex.core.database.PeerRow
import ru.zentavex.core.database.ReceiptRow
import ru.zentavex.core.database.TravelDatabase
import ru.zentavex.core.protocol.ChatPayload
import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.PROTOCOL_VERSION
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.protocol.validChat
import ru.zentavex.core.protocol.validUuid
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.GameCommand
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Side

// Декодирует полезную нагрузку кадра; при ошибке разбора возвращает null.
inline fun <reified T> payload(frame: Envelope): T? = runCatching {
    // The serializer is looked up in wireJson's module by the reified type, so types registered
    // only in that module resolve too.
    wireJson.decodeFromJsonElement(wireJson.serializersModule.serializer<T>(), frame.payload)
}.getOrNull()

@Singleton
class SessionStore @Inject constructor(
    private val database: TravelDatabase
) {
    // The DAO is fetched once, and multi-step writes wrap its calls in database.withTransaction.
    private val dao = database.travel()

    // The DAO keeps the newest rows first; the chat reads them oldest-first.
    fun messages(id: String, limit: Int): Flow<List<MessageRow>> = dao.messages(id, limit).map { it.asReversed() }

    // A missing row or record gives null, and rows saved with authority false already hold the
    // view received from the peer.
    fun game(id: String): Flow<GameRecord?> = dao.observeGame(id).map { row ->
        row?.record?.let { encoded ->
            val record = wireJson.decodeFromString<GameRecord>(encoded)
            // The host stores the full record, so it is shown from its own side only.
            if (row.host) Games.rules(record.kind).project(record, Side.FIRST) else record
        }
    }

    // The profile is stored as JSON next to the session id and the address, and restore reads it
    // back by that address.
    suspend fun remember(session: Conversation, address: String) {
        dao.peer(PeerRow(session.id, address, wireJson.encodeToString(Profile.serializer(), session.peer)))
    }

    // Returns null when no peer row exists for the address.
    suspend fun restore(address: String, local: Profile): Conversation? {
        val row = dao.peerByAddress(address) ?: return null
        val peer = wireJson.decodeFromString(Profile.serializer(), row.profile)
        // Both devices derive the same side assignment from the ordering of profile ids.
        val side = if (local.id < peer.id) Side.FIRST else Side.SECOND
        // Example: local id "a1" and peer id "b2" give Side.FIRST here, and the peer running this
        // with the ids swapped gets Side.SECOND.
        return Conversation(row.session, peer, side)
    }

    // System messages get a random id and the current time, and they are stored as delivered
    // because they are never queued for sending.
    suspend fun system(session: String, text: String) {
        dao.message(
            MessageRow(
                id = UUID.randomUUID().toString(),
                session = session,
                text = text,
                time = System.currentTimeMillis(),
                kind = "system",
                delivered = true
            )
        )
    }

    // Invalid text returns false with nothing written. The message row and the outbox frame share
    // message.id, so a later confirm with that id marks this row delivered.
    suspend fun sendChat(session: String, text: String): Boolean {
        if (!validChat(text)) return false
        val message = Envelope.new(
            sessionId = session,
            type = EventType.CHAT_MESSAGE,
            payload = wireJson.encodeToJsonElement(ChatPayload.serializer(), ChatPayload(text)).jsonObject
        )
        // One transaction means neither the message row nor its outbox frame can exist without the
        // other.
        database.withTransaction {
            dao.message(MessageRow(message.id, session, text, message.timestamp, "out", false))
            persist(message)
        }
        return true
    }

    suspend fun confirm(session: String, eventId: String) =
        database.withTransaction {
            // The message is marked delivered only when dao.confirm reports a nonzero count for
            // this session and event id.
            if (dao.confirm(session, eventId) != 0) dao.delivered(session, eventId)
        }

    // Frames come back in the order dao.queue returns them, and a row that fails to decode throws
    // out of the whole call.
    suspend fun pending(session: String): List<Envelope> =
        dao.queue(session).map { row ->
            val envelope = wireJson.decodeFromString<Envelope>(row.frame)
            // Frames queued with protocol version 1 are resent as version 2.
            if (envelope.version == 1) envelope.copy(version = PROTOCOL_VERSION) else envelope
        }

    suspend fun localGame(session: Conversation, type: EventType, command: GameCommand): Boolean =
        database.withTransaction {
            // The authority applies the command at once as its own side and returns whether it was
            // legal. Otherwise the command is only queued for the authority, and true means it was
            // queued, not that it was accepted.
            if (session.authority) applyCommand(session.id, session.side, type, command) else {
                persist(
                    Envelope.new(
                        sessionId = session.id,
                        type = type,
                        payload = wireJson.encodeToJsonElement(GameCommand.serializer(), command).jsonObject
                    )
                )
                true
            }
        }

    suspend fun queueSnapshot(session: Conversation) {
        // Only the authority owns the full record, so only the authority sends snapshots.
        if (!session.authority) return
        database.withTransaction {
            // A snapshot is queued only when nothing else is waiting in this session's outbox, and
            // nothing is queued when no game exists.
            if (dao.queue(session.id).isEmpty()) {
                val state = fullGame(session.id) ?: return@withTransaction
                val public = Games.rules(state.kind).project(state, Side.SECOND)
                persist(
                    Envelope.new(
                        sessionId = session.id,
                        type = EventType.GAME_STATE,
                        payload = wireJson.encodeToJsonElement(GameRecord.serializer(), public).jsonObject
                    )
                )
            }
        }
    }

    suspend fun receive(session: Conversation, frame: Envelope): ReceiveResult {
        // Frames stamped with another session id are rejected before their payload is read.
        if (frame.sessionId != session.id) return ReceiveResult(false, error = "Другая сессия")
        return when (frame.type) {
            EventType.CHAT_MESSAGE -> {
                val chat = runCatching {
                    wireJson.decodeFromJsonElement(ChatPayload.serializer(), frame.payload)
                }.getOrNull()
                if (chat == null || !validChat(chat.text)) ReceiveResult(false, error = "Неверное сообщение чата") else
                    database.withTransaction {
                        // A receipt of -1 means the frame was already seen.
                        val inserted = dao.receipt(ReceiptRow(session.id, frame.id)) != -1L &&
                            dao.message(
                                MessageRow(
                                    frame.id,
                                    session.id,
                                    chat.text,
                                    frame.timestamp,
                                    "in",
                                    true
                                )
                            ) != -1L
                        ReceiveResult(true, if (inserted) chat.text else null)
                    }
            }

            EventType.GAME_STATE -> {
                val public = runCatching {
                    wireJson.decodeFromJsonElement(GameRecord.serializer(), frame.payload)
                }.getOrNull()
                // The authority never accepts states from the peer, because it keeps the full
                // record itself.
                if (session.authority || public == null || !validUuid(public.id) || !Games.validateView(public)) {
                    ReceiveResult(false, error = "Неверное состояние партии")
                } else database.withTransaction {
                    if (dao.receipt(ReceiptRow(session.id, frame.id)) != -1L) {
                        val current = fullGame(session.id)
                        // Example: if the stored game has the same id at revision 4, an incoming
                        // revision 4 is ignored and revision 5 is saved. A different game id is
                        // saved whatever its revision.
                        if (current == null || current.id != public.id || public.revision > current.revision) {
                            saveGame(session.id, false, public)
                        }
                    }
                    ReceiveResult(true)
                }
            }

            EventType.GAME_INVITE, EventType.GAME_ACCEPT, EventType.GAME_DECLINE,
            EventType.GAME_MOVE, EventType.GAME_END, EventType.GAME_REMATCH -> {
                val command = runCatching {
                    wireJson.decodeFromJsonElement(GameCommand.serializer(), frame.payload)
                }.getOrNull()
                // Only the authority applies commands. The revision must lie in 0..1_000_000, and
                // a move, when present, must be valid.
                if (!session.authority || command == null || !validUuid(command.gameId) || command.revision !in 0..1_000_000 ||
                    command.move?.valid() == false
                ) {
                    ReceiveResult(false, error = "Неверное игровое действие")
                } else database.withTransaction {
                    // Duplicate frames count as applied.
                    val applied = dao.receipt(ReceiptRow(session.id, frame.id)) == -1L ||
                        applyCommand(session.id, Side.SECOND, frame.type, command)
                    ReceiveResult(true, error = if (applied) null else "Действие недоступно в текущей партии")
                }
            }

            else -> ReceiveResult(false, error = "Неизвестное действие")
        }
    }

    // Builds the next record from the stored one and returns false, writing nothing, whenever the
    // command is not allowed in the current state.
    private suspend fun applyCommand(
        session: String,
        actor: Side,
        type: EventType,
        command: GameCommand
    ): Boolean {
        val current = fullGame(session)
        val next = when (type) {
            EventType.GAME_INVITE -> {
                // An invite is accepted only when there is no game or the current one has ended,
                // and a missing kind rejects it.
                if (current != null && current.phase != GamePhase.ENDED) null else
                    GameRecord(command.gameId, command.kind ?: return false, GamePhase.INVITED, actor)
            }

            else -> {
                // Every other command must name the current game and its exact revision. Example:
                // with current revision 3, a command at 3 proceeds and a stale one at 2 is
                // rejected.
                if (current == null || command.gameId != current.id || command.revision != current.revision) null else {
                    val rules = Games.rules(current.kind)
                    when (type) {
                        // Only the side that did not send the invite may accept it.
                        EventType.GAME_ACCEPT -> if (current.phase == GamePhase.INVITED && actor != current.inviter) {
                            rules.begin(current)
                        } else {
                            null
                        }

                        // Either side may decline, and the result text shows whether the inviter
                        // cancelled or the invitee refused.
                        EventType.GAME_DECLINE -> if (current.phase == GamePhase.INVITED) current.copy(
                            phase = GamePhase.ENDED,
                            result = if (actor == current.inviter) "Приглашение отменено" else "Приглашение отклонено",
                            revision = current.revision + 1
                        ) else null

                        EventType.GAME_MOVE -> command.move?.let { rules.apply(current, actor, it) }
                        // Ending an active game is a forfeit: the actor's other side wins.
                        EventType.GAME_END -> if (current.phase == GamePhase.ACTIVE) current.copy(
                            phase = GamePhase.ENDED,
                            turn = null,
                            winner = actor.other(),
                            result = "Соперник выиграл по выходу",
                            drawOffer = null,
                            revision = current.revision + 1
                        ) else null

                        // A rematch starts a new game with a fresh random id and makes the actor
                        // the inviter.
                        EventType.GAME_REMATCH -> if (current.phase == GamePhase.ENDED) {
                            GameRecord(UUID.randomUUID().toString(), current.kind, GamePhase.INVITED, actor)
                        } else {
                            null
                        }

                        else -> null
                    }
                }
            }
        } ?: return false
        // The full record is saved as authority, and only the Side.SECOND projection is put in the
        // outbox for the peer.
        saveGame(session, true, next)
        persist(
            Envelope.new(
                sessionId = session,
                type = EventType.GAME_STATE,
                payload = wireJson.encodeToJsonElement(
                    GameRecord.serializer(),
                    Games.rules(next.kind).project(next, Side.SECOND)
                ).jsonObject
            )
        )
        return true
    }

    // Returns null when the session has no game row. Otherwise it decodes the stored record, which
    // may be the full record or a received view.
    private suspend fun fullGame(session: String): GameRecord? {
        val row = dao.game(session) ?: return null
        return wireJson.decodeFromString<GameRecord>(row.record)
    }

    private suspend fun saveGame(session: String, authority: Boolean, record: GameRecord) {
        val existing = fullGame(session)
        // A finished game is archived before a different game replaces it.
        if (existing != null && existing.id != record.id && existing.phase == GamePhase.ENDED) {
            dao.archive(
                PastGameRow(
                    session = session,
                    gameId = existing.id,
                    record = wireJson.encodeToString(GameRecord.serializer(), existing)
                )
            )
        }
        dao.game(GameRow(session, authority, wireJson.encodeToString(GameRecord.serializer(), record)))
    }

    // The outbox row keeps the whole envelope as a JSON string under its session and event id, and
    // pending decodes that string back.
    private suspend fun persist(envelope: Envelope) {
        dao.queue(
            OutboxRow(
                session = envelope.sessionId,
                eventId = envelope.id,
                frame = wireJson.encodeToString(Envelope.serializer(), envelope)
            )
        )
    }
}
