package ru.zentavex.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A repeated id within a session is ignored on insert; SQLite assigns localOrder.
 */
@Entity(tableName = "messages", indices = [Index(value = ["session", "id"], unique = true)]) data class MessageRow(val id: String, val session: String, val text: String, val time: Long, val kind: String, val delivered: Boolean, @PrimaryKey(autoGenerate = true) val localOrder: Long = 0)
