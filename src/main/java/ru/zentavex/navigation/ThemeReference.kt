package ru.zentavex.navigation

import androidx.compose.runtime.Composable
import ru.zentavex.features.profile.ThemeMode

/**
 * Bound reference: each call passes the chosen mode to model.theme.
 */
@Composable
/**
 * Adapts the view model theme update callback.
 */
internal fun ThemeReference(model: TravelViewModel): (ThemeMode) -> Unit = model::theme
