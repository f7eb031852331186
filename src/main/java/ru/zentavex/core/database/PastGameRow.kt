package ru.zentavex.core.database

import androidx.room.Entity

/**
 * Keyed by session and gameId, so each archived game of a session keeps its own row.
 */
@Entity(tableName = "past_games", primaryKeys = ["session", "gameId"]) data class PastGameRow(val session: String, val gameId: String, val record: String)
