/*
 * Room database at schema version 1 over the six tables, exposing every query through one
 * TravelDao.
 */
package ru.zentavex.core.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ReceiptRow::class, OutboxRow::class, GameRow::class, MessageRow::class, PeerRow::class, PastGameRow::class], version = 1)
abstract class TravelDatabase : RoomDatabase() { abstract fun travel(): TravelDao }
