/*
 * Theme choice stored by name; unknown or missing names read back as SYSTEM.
 */
package ru.zentavex.features.profile

enum class ThemeMode { SYSTEM, LIGHT, DARK }
