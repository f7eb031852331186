/*
 * Snapshot of stored settings; a null profile or room means nothing valid is saved.
 */
package ru.zentavex.features.profile

import ru.zentavex.core.protocol.Profile

data class AppPreferences(val profile: Profile?, val theme: ThemeMode, val room: RoomLink?)
