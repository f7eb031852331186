package ru.zentavex.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length")
public class TravelDao_Impl(__db: RoomDatabase) : TravelDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfReceiptRow: EntityInsertAdapter<ReceiptRow>

    private val __insertAdapterOfOutboxRow: EntityInsertAdapter<OutboxRow>

    private val __insertAdapterOfGameRow: EntityInsertAdapter<GameRow>

    private val __insertAdapterOfMessageRow: EntityInsertAdapter<MessageRow>

    private val __insertAdapterOfPeerRow: EntityInsertAdapter<PeerRow>

    private val __insertAdapterOfPastGameRow: EntityInsertAdapter<PastGameRow>

    init {
        this.__db = __db
        this.__insertAdapterOfReceiptRow = object : EntityInsertAdapter<ReceiptRow>() {
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `receipts` (`session`,`eventId`) VALUES (?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ReceiptRow) {
                statement.bindText(1, entity.session)
                statement.bindText(2, entity.eventId)
            }
        }
        this.__insertAdapterOfOutboxRow = object : EntityInsertAdapter<OutboxRow>() {
            // nullif turns an unset sequence of 0 into NULL, so SQLite assigns the next value.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`sequence`,`eventId`,`session`,`frame`) VALUES (nullif(?, 0),?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: OutboxRow) {
                statement.bindLong(1, entity.sequence)
                statement.bindText(2, entity.eventId)
                statement.bindText(3, entity.session)
                statement.bindText(4, entity.frame)
            }
        }
        this.__insertAdapterOfGameRow = object : EntityInsertAdapter<GameRow>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `games` (`session`,`host`,`record`) VALUES (?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: GameRow) {
                statement.bindText(1, entity.session)
                val _tmp: Int = if (entity.host) 1 else 0
                statement.bindLong(2, _tmp.toLong())
                statement.bindText(3, entity.record)
            }
        }
        this.__insertAdapterOfMessageRow = object : EntityInsertAdapter<MessageRow>() {
            // localOrder is left to SQLite the same way: a row built without it carries 0, which
            // nullif turns into NULL.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `messages` (`id`,`session`,`text`,`time`,`kind`,`delivered`,`localOrder`) VALUES (?,?,?,?,?,?,nullif(?, 0))"

            protected override fun bind(statement: SQLiteStatement, entity: MessageRow) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.session)
                statement.bindText(3, entity.text)
                statement.bindLong(4, entity.time)
                statement.bindText(5, entity.kind)
                val _tmp: Int = if (entity.delivered) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                statement.bindLong(7, entity.localOrder)
            }
        }
        this.__insertAdapterOfPeerRow = object : EntityInsertAdapter<PeerRow>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `peers` (`session`,`address`,`profile`) VALUES (?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: PeerRow) {
                statement.bindText(1, entity.session)
                statement.bindText(2, entity.address)
                statement.bindText(3, entity.profile)
            }
        }
        this.__insertAdapterOfPastGameRow = object : EntityInsertAdapter<PastGameRow>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `past_games` (`session`,`gameId`,`record`) VALUES (?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: PastGameRow) {
                statement.bindText(1, entity.session)
                statement.bindText(2, entity.gameId)
                statement.bindText(3, entity.record)
            }
        }
    }

    // insertAndReturnId gives -1 when the IGNORE strategy skipped the row.
    public override suspend fun receipt(row: ReceiptRow): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfReceiptRow.insertAndReturnId(_connection, row)
        _result
    }

    public override suspend fun queue(row: OutboxRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfOutboxRow.insert(_connection, row)
    }

    public override suspend fun game(row: GameRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfGameRow.insert(_connection, row)
    }

    public override suspend fun message(row: MessageRow): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfMessageRow.insertAndReturnId(_connection, row)
        _result
    }

    public override suspend fun peer(row: PeerRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPeerRow.insert(_connection, row)
    }

    public override suspend fun archive(row: PastGameRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPastGameRow.insert(_connection, row)
    }

    public override suspend fun confirm(session: String, eventId: String): Int {
        val _sql: String = "delete from outbox where session=? and eventId=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, session)
                _argIndex = 2
                _stmt.bindText(_argIndex, eventId)
                _stmt.step()
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun queue(session: String): List<OutboxRow> {
        val _sql: String = "select * from outbox where session=? order by sequence"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, session)
                val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
                val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
                val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
                val _columnIndexOfFrame: Int = getColumnIndexOrThrow(_stmt, "frame")
                val _result: MutableList<OutboxRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: OutboxRow
                    val _tmpSequence: Long
                    _tmpSequence = _stmt.getLong(_columnIndexOfSequence)
                    val _tmpEventId: String
                    _tmpEventId = _stmt.getText(_columnIndexOfEventId)
                    val _tmpSession: String
                    _tmpSession = _stmt.getText(_columnIndexOfSession)
                    val _tmpFrame: String
                    _tmpFrame = _stmt.getText(_columnIndexOfFrame)
                    _item = OutboxRow(_tmpSequence, _tmpEventId, _tmpSession, _tmpFrame)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun game(session: String): GameRow? {
        val _sql: String = "select * from games where session=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, session)
                val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
                val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
                val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
                val _result: GameRow?
                if (_stmt.step()) {
                    val _tmpSession: String
                    _tmpSession = _stmt.getText(_columnIndexOfSession)
                    val _tmpHost: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfHost).toInt()
                    _tmpHost = _tmp != 0
                    val _tmpRecord: String
                    _tmpRecord = _stmt.getText(_columnIndexOfRecord)
                    _result = GameRow(_tmpSession, _tmpHost, _tmpRecord)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    // The flow reruns the query whenever the games table changes.
    public override fun observeGame(session: String): Flow<GameRow?> {
        val _sql: String = "select * from games where session=?"
        return createFlow(__db, false, arrayOf("games")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, session)
                val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
                val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
                val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
                val _result: GameRow?
                if (_stmt.step()) {
                    val _tmpSession: String
                    _tmpSession = _stmt.getText(_columnIndexOfSession)
                    val _tmpHost: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfHost).toInt()
                    _tmpHost = _tmp != 0
                    val _tmpRecord: String
                    _tmpRecord = _stmt.getText(_columnIndexOfRecord)
                    _result = GameRow(_tmpSession, _tmpHost, _tmpRecord)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun delivered(session: String, id: String) {
        val _sql: String = "update messages set delivered=1 where session=? and id=?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, session)
                _argIndex = 2
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun messages(session: String, limit: Int): Flow<List<MessageRow>> {
        val _sql: String = "select * from messages where session=? order by localOrder desc limit ?"
        return createFlow(__db, false, arrayOf("messages")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, session)
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfDelivered: Int = getColumnIndexOrThrow(_stmt, "delivered")
                val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
                val _result: MutableList<MessageRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: MessageRow
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpSession: String
                    _tmpSession = _stmt.getText(_columnIndexOfSession)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpTime: Long
                    _tmpTime = _stmt.getLong(_columnIndexOfTime)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpDelivered: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDelivered).toInt()
                    _tmpDelivered = _tmp != 0
                    val _tmpLocalOrder: Long
                    _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
                    _item = MessageRow(_tmpId, _tmpSession, _tmpText, _tmpTime, _tmpKind, _tmpDelivered, _tmpLocalOrder)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun peerByAddress(address: String): PeerRow? {
        val _sql: String = "select * from peers where address=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, address)
                val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
                val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
                val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
                val _result: PeerRow?
                if (_stmt.step()) {
                    val _tmpSession: String
                    _tmpSession = _stmt.getText(_columnIndexOfSession)
                    val _tmpAddress: String
                    _tmpAddress = _stmt.getText(_columnIndexOfAddress)
                    val _tmpProfile: String
                    _tmpProfile = _stmt.getText(_columnIndexOfProfile)
                    _result = PeerRow(_tmpSession, _tmpAddress, _tmpProfile)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
