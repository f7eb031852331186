package ru.zentavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A repeated id is ignored on insert; unset localOrder stays 0.
 */
@Entity(tableName = "messages") data class MessageRow(@PrimaryKey val id: String, val session: String, val text: String, val time: Long, val kind: String, val delivered: Boolean, val localOrder: Long = 0)
