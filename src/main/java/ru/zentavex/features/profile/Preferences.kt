/*
 * Stores the profile, theme and last room link in a preferences DataStore and reads them back as
 * one AppPreferences flow. Each setter is a separate edit, and current takes a single snapshot.
 */
package ru.zentavex.features.profile

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.zentavex.core.protocol.Profile

@Singleton class Preferences @Inject constructor(@ApplicationContext context: Context) {
    private val data = context.preferences
    /**
     * These key names are what gets persisted; renaming one leaves earlier stored values unread.
     */
    private val id = stringPreferencesKey("profile.id"); private val name = stringPreferencesKey("profile.name")
    private val avatar = intPreferencesKey("profile.avatar"); private val theme = stringPreferencesKey("theme")
    private val role = stringPreferencesKey("room.role"); private val address = stringPreferencesKey("room.address")
    // Missing or invalid profile maps to null, unknown theme to SYSTEM, unknown role to no room.
    val values: Flow<AppPreferences> = data.data.map { value -> AppPreferences(value[id]?.let { Profile(it, value[name] ?: "", value[avatar] ?: 0).takeIf(Profile::valid) }, ThemeMode.entries.firstOrNull { it.name == value[theme] } ?: ThemeMode.SYSTEM, RoomRole.entries.firstOrNull { it.name == value[role] }?.let { RoomLink(it, value[address]) }) }
    suspend fun current() = values.first()
    /**
     * Keeps an existing id, else makes a random UUID; the trimmed name is validated, and a failing
     * require throws out of edit so nothing is written.
     */
    suspend fun profile(value: String, picture: Int) { data.edit { val profile = Profile(it[id] ?: UUID.randomUUID().toString(), value.trim(), picture); require(profile.valid()); it[id] = profile.id; it[name] = profile.name; it[avatar] = profile.avatar } }
    suspend fun theme(value: ThemeMode) { data.edit { it[theme] = value.name } }
    /**
     * Removing the key on null stops an earlier address from surviving a link that has none.
     */
    suspend fun remember(value: RoomLink) { data.edit { it[role] = value.role.name; if (value.address == null) it.remove(address) else it[address] = value.address } }
}
