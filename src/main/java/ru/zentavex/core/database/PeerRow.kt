/*
 * Room entity mapping a session to a peer address and profile.
 */
package ru.zentavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "peers") data class PeerRow(@PrimaryKey val session: String, val address: String, val profile: String)
