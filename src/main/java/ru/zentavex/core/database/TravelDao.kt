/*
 * Declares the Room queries for receipts, the outbox, current and archived games, messages and
 * peers. Receipt and message inserts ignore duplicates, while the other inserts use REPLACE.
 * observeGame and messages return Flows that Room re-emits when their tables change; the rest are
 * one-shot suspend calls.
 */
package ru.zentavex.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Inserting a receipt that already exists is ignored and returns -1. */
@Dao interface TravelDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun receipt(row: ReceiptRow): Long
    /**
     * Sequence is generated; a repeated eventId replaces the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun queue(row: OutboxRow)
    /**
     * Returns the number of deleted rows, 0 when nothing matched.
     */
    @Query("delete from outbox where session=:session and eventId=:eventId") suspend fun confirm(session: String, eventId: String): Int
    /**
     * Rows come back in ascending sequence, the order in which they were inserted.
     */
    @Query("select * from outbox where session=:session order by sequence") suspend fun queue(session: String): List<OutboxRow>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun game(row: GameRow)
    @Query("select * from games where session=:session") suspend fun game(session: String): GameRow?
    @Query("select * from games where session=:session") fun observeGame(session: String): Flow<GameRow?>
    @Query("update messages set delivered=1 where session=:session and id=:id") suspend fun delivered(session: String, id: String)
    /**
     * Returns the new localOrder row id, or -1 when the session and id pair already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun message(row: MessageRow): Long
    /**
     * Newest first, by localOrder.
     */
    @Query("select * from messages where session=:session order by localOrder desc limit :limit") fun messages(session: String, limit: Int): Flow<List<MessageRow>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun peer(row: PeerRow)
    /**
     * Null when no stored peer has that address.
     */
    @Query("select * from peers where address=:address") suspend fun peerByAddress(address: String): PeerRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun archive(row: PastGameRow)
}
