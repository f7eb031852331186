package ru.zentavex.navigation

import androidx.compose.runtime.Composable

/**
 * Returns the view model callback that loads more history. Bound reference: each call runs
 * moreHistory on this model.
 */
@Composable
internal fun MoreHistoryReference(model: TravelViewModel): () -> Unit = model::moreHistory
