/*
 * Room entity whose composite session and eventId key stores each receipt once.
 */
package ru.zentavex.core.database

import androidx.room.Entity

@Entity(tableName = "receipts", primaryKeys = ["session", "eventId"]) data class ReceiptRow(val session: String, val eventId: String)
