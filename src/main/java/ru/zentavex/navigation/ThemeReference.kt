package ru.zentavex.navigation

import androidx.compose.runtime.Composable
import ru.zentavex.features.profile.ThemeMode

/**
 * Adapts the view model theme update callback. Bound reference: each call passes the chosen mode
 * to model.theme.
 */
@Composable
internal fun ThemeReference(model: TravelViewModel): (ThemeMode) -> Unit = model::theme
