package ru.zentavex.navigation

import androidx.compose.runtime.Composable

/**
 * Bound reference: each call runs moreHistory on this model.
 */
@Composable
/**
 * Returns the view model callback that loads more history.
 */
internal fun MoreHistoryReference(model: TravelViewModel): () -> Unit = model::moreHistory
