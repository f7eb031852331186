/*
 * Builds and checks the SQLite schema behind TravelDatabase for Room, and hands out the single
 * TravelDao. On first open, createOpenDelegate creates six tables: peers, messages, outbox,
 * receipts, games and past_games. On later opens it checks each table against the schema it
 * expects and rejects the database at the first table that differs. The invalidation tracker and
 * clearAllTables work on the same six table names, so a new table must be added to every one of
 * these lists and to createAllTables and dropAllTables.
 */
package ru.zentavex.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room subclass of TravelDatabase that supplies the schema, the validation rules and the DAO
 * instance for one database object.
 */
@Suppress("ktlint:standard:max-line-length")
public class TravelDatabase_Impl : TravelDatabase() {
    /**
     * Created on first use and then reused, so every call to travel() on this database returns the
     * same TravelDao_Impl, bound to this instance.
     */
    private val travelDao by
        lazy { TravelDao_Impl(this) }

    /**
     * Room calls this delegate while opening the database: createAllTables for a new file,
     * onPreMigrate and onPostMigrate around migrations, onValidateSchema to check the result, and
     * onOpen once the connection is ready.
     */
    override fun createOpenDelegate(): RoomOpenDelegate {
        // The version 2 and the identity hash given here must match the row written into
        // room_master_table below; Room compares them to decide whether the file on disk fits this
        // schema.
        val _openDelegate = object : RoomOpenDelegate(2, "a2be202e12e7b9637f9a453873420247", "2be27bfb0758387c7fa095bd725c8a25") {
            override fun createAllTables(connection: SQLiteConnection) {
                // session is the only key column, so each session holds at most one peers row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `peers` (`session` TEXT NOT NULL, `address` TEXT NOT NULL, `profile` TEXT NOT NULL, PRIMARY KEY(`session`))")
                // localOrder is the AUTOINCREMENT key, so rows get increasing values in insertion
                // order, whatever their time or id values. The message id by itself is not a key.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `session` TEXT NOT NULL, `text` TEXT NOT NULL, `time` INTEGER NOT NULL, `kind` TEXT NOT NULL, `delivered` INTEGER NOT NULL, `localOrder` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
                // Unique over the pair: two sessions may each hold a message with id "m1", but a
                // second "m1" row in the same session is rejected.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_session_id` ON `messages` (`session`, `id`)")
                // sequence grows with each insert, which gives outbox rows a fixed order of
                // insertion.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`sequence` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` TEXT NOT NULL, `session` TEXT NOT NULL, `frame` TEXT NOT NULL)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_session` ON `outbox` (`session`)")
                // Unlike messages, eventId must be unique across all sessions, not only within
                // one.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_eventId` ON `outbox` (`eventId`)")
                // The composite key makes one session plus eventId pair a single receipt;
                // inserting the same pair again conflicts.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `receipts` (`session` TEXT NOT NULL, `eventId` TEXT NOT NULL, PRIMARY KEY(`session`, `eventId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `games` (`session` TEXT NOT NULL, `host` INTEGER NOT NULL, `record` TEXT NOT NULL, PRIMARY KEY(`session`))")
                // Keyed like receipts. games keeps one row per session, and past_games can keep
                // many rows per session, one per gameId.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `past_games` (`session` TEXT NOT NULL, `gameId` TEXT NOT NULL, `record` TEXT NOT NULL, PRIMARY KEY(`session`, `gameId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on the fixed id leaves exactly one identity row, even if this
                // step runs again.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a2be202e12e7b9637f9a453873420247')")
            }

            // Drops only the six data tables and leaves room_master_table in place.
            // createAllTables then rebuilds them and rewrites the identity row.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `peers`")
                connection.execSQL("DROP TABLE IF EXISTS `messages`")
                connection.execSQL("DROP TABLE IF EXISTS `outbox`")
                connection.execSQL("DROP TABLE IF EXISTS `receipts`")
                connection.execSQL("DROP TABLE IF EXISTS `games`")
                connection.execSQL("DROP TABLE IF EXISTS `past_games`")
            }

            override fun onCreate(connection: SQLiteConnection) {}

            override fun onOpen(connection: SQLiteConnection) {
                // Starts change tracking on this connection, so observers of the six tables hear
                // about later writes.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Runs before any migration step. With no FTS tables in this schema, no triggers
                // are expected to match.
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {}

            // Checks the tables in a fixed order: peers, messages, outbox, receipts, games,
            // past_games. It returns at the first mismatch, with the expected and found layouts in
            // the message, so a later table is only reported once the earlier ones pass.
            override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                val _columnsPeers = mutableMapOf<String, TableInfo.Column>()
                // The fourth argument is the column's place in the primary key, counted from 1. A
                // 0 means the column is not part of the key.
                _columnsPeers.put("session", TableInfo.Column("session", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPeers.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPeers.put("profile", TableInfo.Column("profile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysPeers = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesPeers = mutableSetOf<TableInfo.Index>()
                val _infoPeers = TableInfo("peers", _columnsPeers, _foreignKeysPeers, _indicesPeers)
                val _existingPeers = read(connection, "peers")
                if (!_infoPeers.equals(_existingPeers)) {
                    return ValidationResult(false, "peers(ru.zentavex.core.database.PeerRow).\n Expected:\n" + _infoPeers + "\n Found:\n" + _existingPeers)
                }
                val _columnsMessages = mutableMapOf<String, TableInfo.Column>()
                _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("session", TableInfo.Column("session", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("delivered", TableInfo.Column("delivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // localOrder is defined last but is the only key column, so its key position is 1.
                _columnsMessages.put("localOrder", TableInfo.Column("localOrder", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMessages = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesMessages = mutableSetOf<TableInfo.Index>()
                // The index must match in uniqueness, column order and sort order. An index on
                // (id, session) would fail this check.
                _indicesMessages.add(TableInfo.Index("index_messages_session_id", true, listOf("session", "id"), listOf("ASC", "ASC")))
                val _infoMessages = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
                val _existingMessages = read(connection, "messages")
                if (!_infoMessages.equals(_existingMessages)) {
                    return ValidationResult(false, "messages(ru.zentavex.core.database.MessageRow).\n Expected:\n" + _infoMessages + "\n Found:\n" + _existingMessages)
                }
                val _columnsOutbox = mutableMapOf<String, TableInfo.Column>()
                // As with messages, the AUTOINCREMENT key is expected as an INTEGER key column at
                // position 1.
                _columnsOutbox.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOutbox.put("eventId", TableInfo.Column("eventId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOutbox.put("session", TableInfo.Column("session", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOutbox.put("frame", TableInfo.Column("frame", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysOutbox = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesOutbox = mutableSetOf<TableInfo.Index>()
                _indicesOutbox.add(TableInfo.Index("index_outbox_session", false, listOf("session"), listOf("ASC")))
                // Only eventId is unique. The session index is a plain lookup index.
                _indicesOutbox.add(TableInfo.Index("index_outbox_eventId", true, listOf("eventId"), listOf("ASC")))
                val _infoOutbox = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
                val _existingOutbox = read(connection, "outbox")
                if (!_infoOutbox.equals(_existingOutbox)) {
                    return ValidationResult(false, "outbox(ru.zentavex.core.database.OutboxRow).\n Expected:\n" + _infoOutbox + "\n Found:\n" + _existingOutbox)
                }
                val _columnsReceipts = mutableMapOf<String, TableInfo.Column>()
                _columnsReceipts.put("session", TableInfo.Column("session", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                // Position 2 makes eventId the second column of the composite key, after session.
                _columnsReceipts.put("eventId", TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysReceipts = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesReceipts = mutableSetOf<TableInfo.Index>()
                val _infoReceipts = TableInfo("receipts", _columnsReceipts, _foreignKeysReceipts, _indicesReceipts)
                val _existingReceipts = read(connection, "receipts")
                if (!_infoReceipts.equals(_existingReceipts)) {
                    return ValidationResult(false, "receipts(ru.zentavex.core.database.ReceiptRow).\n Expected:\n" + _infoReceipts + "\n Found:\n" + _existingReceipts)
                }
                val _columnsGames = mutableMapOf<String, TableInfo.Column>()
                _columnsGames.put("session", TableInfo.Column("session", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGames.put("host", TableInfo.Column("host", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGames.put("record", TableInfo.Column("record", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysGames = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesGames = mutableSetOf<TableInfo.Index>()
                val _infoGames = TableInfo("games", _columnsGames, _foreignKeysGames, _indicesGames)
                val _existingGames = read(connection, "games")
                if (!_infoGames.equals(_existingGames)) {
                    return ValidationResult(false, "games(ru.zentavex.core.database.GameRow).\n Expected:\n" + _infoGames + "\n Found:\n" + _existingGames)
                }
                val _columnsPastGames = mutableMapOf<String, TableInfo.Column>()
                _columnsPastGames.put("session", TableInfo.Column("session", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                // Same two-column key pattern as receipts, with gameId second after session.
                _columnsPastGames.put("gameId", TableInfo.Column("gameId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPastGames.put("record", TableInfo.Column("record", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysPastGames = mutableSetOf<TableInfo.ForeignKey>()
                val _indicesPastGames = mutableSetOf<TableInfo.Index>()
                val _infoPastGames = TableInfo("past_games", _columnsPastGames, _foreignKeysPastGames, _indicesPastGames)
                val _existingPastGames = read(connection, "past_games")
                if (!_infoPastGames.equals(_existingPastGames)) {
                    return ValidationResult(false, "past_games(ru.zentavex.core.database.PastGameRow).\n Expected:\n" + _infoPastGames + "\n Found:\n" + _existingPastGames)
                }
                // Reached only after all six tables compare equal.
                return ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = mutableMapOf<String, String>()
        val _viewTables = mutableMapOf<String, Set<String>>()
        // No shadow tables or views, so both maps stay empty; change tracking covers exactly these
        // six tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "peers", "messages", "outbox", "receipts", "games", "past_games")
    }

    override fun clearAllTables() {
        // Deletes all rows from the six tables. false tells Room that no foreign keys need
        // handling, which matches the empty foreign-key sets used in validation.
        super.performClear(false, "peers", "messages", "outbox", "receipts", "games", "past_games")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        // Maps the DAO type to the converter classes it needs, so Room can check that those
        // converters were supplied.
        _typeConvertersMap.put(TravelDao::class, TravelDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        // Empty: this database declares no auto-migration specs.
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        // Returns an empty list, so Room generates no automatic migrations here.
        val _autoMigrations = mutableListOf<Migration>()
        return _autoMigrations
    }

    /**
     * Returns the lazily created instance, never a new one per call.
     */
    override fun travel(): TravelDao = travelDao
}
