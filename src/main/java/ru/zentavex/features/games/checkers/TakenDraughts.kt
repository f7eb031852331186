/*
 * Provides two composable lambdas that each pass a piece character to Draught with a fixed 15 dp
 * size modifier.
 */
package ru.zentavex.features.games.checkers

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val lostDraught: @Composable (Char) -> Unit = { Draught(it, Modifier.size(15.dp)) }

/**
 * Renders exactly like lostDraught.
 */
internal val capturedDraught: @Composable (Char) -> Unit = { Draught(it, Modifier.size(15.dp)) }
