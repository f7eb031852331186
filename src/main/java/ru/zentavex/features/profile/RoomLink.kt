/*
 * Remembered room role plus an address that Preferences may store as absent.
 */
package ru.zentavex.features.profile

data class RoomLink(val role: RoomRole, val address: String?)
