package ru.zentavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With no tableName, the table is named PastGameRow; one row per session.
 */
@Entity data class PastGameRow(@PrimaryKey val session: String, val gameId: String, val record: String)
