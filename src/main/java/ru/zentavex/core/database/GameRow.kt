/*
 * Room entity holding one game record string per session key.
 */
package ru.zentavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "games") data class GameRow(@PrimaryKey val session: String, val host: Boolean, val record: String)
