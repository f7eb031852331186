package ru.zentavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Sequence 0 lets Room assign increasing values, giving queue order.
 */
@Entity(tableName = "outbox") data class OutboxRow(@PrimaryKey(autoGenerate = true) val sequence: Long = 0, val eventId: String, val session: String, val frame: String)
