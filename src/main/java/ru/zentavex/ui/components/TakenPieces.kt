package ru.zentavex.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Взятые фигуры в строку (с переносом по ширине доски); каждую рисует content. */
@Composable
fun TakenPieces(pieces: List<Char>, content: @Composable (Char) -> Unit) = FlowRow(
    Modifier.widthIn(max = 430.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
) {
    pieces.forEach { content(it) }
}
