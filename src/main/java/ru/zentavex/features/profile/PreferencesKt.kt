/*
 * Declares the Context-wide preferences DataStore named zentavex, which Preferences reads and
 * writes, and an eight-entry avatar list.
 */
@file:JvmName("PreferencesKt")

package ru.zentavex.features.profile

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.preferences by preferencesDataStore("zentavex")

val avatars = listOf("\ud83d\ude82", "\ud83e\udd8a", "\ud83d\udc3b", "\ud83d\udc31", "\ud83d\udc36", "\ud83d\udc3c", "\ud83e\udd89", "\ud83d\udc38")
