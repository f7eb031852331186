/*
 * Lays out a square grid of size×size cells and draws single clickable board cells, with a helper
 * that turns a 0..63 index into a chess square name. Board passes each cell index to a caller
 * lambda that runs in RowScope. That lets BoardCell, a RowScope extension, use weight(1f) so that
 * every cell in a row gets an equal share of the row's width.
 */
package ru.zentavex.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Общая адаптивная доска size×size (строки по size ячеек, ширина ≤430dp слева). */
@Composable
fun Board(size: Int, reverse: Boolean = false, gap: Dp = 2.dp, cell: @Composable RowScope.(Int) -> Unit) {
    // With reverse set, indices run from high to low. For size 8 the first row is 63..56, which
    // shows the board flipped.
    val idx = if (reverse) (size * size - 1).downTo(0).toList() else (0 until size * size).toList()
    Column(modifier = Modifier.widthIn(max = 430.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
        // chunked(size) cuts the index list into rows of exactly size cells, so size must be
        // positive.
        idx.chunked(size).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) { row.forEach { cell(it) } } }
    }
}

/** Имя поля 'a1'..'h8' по индексу 0..63 (row=index/8: 0=rank8 … 7=rank1; col=index%8: 0='a' … 7='h'). */
fun squareName(index: Int): String {
  // Column letter comes from index % 8. For index 12 this gives 'a' + 4 = 'e'.
  val col = 'a' + index % 8
  // Rank counts down from 8 as rows go down. For index 12, 8 - 1 = 7, so squareName(12) is "e7".
  val rank = 8 - (index / 8)
  return col.toString() + rank
}

/** Ячейка доски: Surface со скруглёнными углами + aspectRatio(1f); необязательные координаты выводятся в углах. */
@Composable
fun RowScope.BoardCell(label: String, name: String, color: Color, enabled: Boolean, onClick: () -> Unit, textColor: Color = MaterialTheme.colorScheme.onSurface, small: Boolean = false, square: Boolean = false, coordinates: Pair<Char?, Char?>? = null, content: (@Composable () -> Unit)? = null) {
  // contentDescription = имя поля ("e4", "d2")
  val a11y = Modifier.weight(1f).aspectRatio(1f).semantics { contentDescription = name }
  // радиус углов: 0 для квадратных клеток, 7 для обычных, 2 для маленьких
  val radius = if (square) 0.dp else if (!small) 7.dp else 2.dp
  // Clicks reach onClick only when enabled is true.
  Surface(onClick = onClick, modifier = a11y, enabled = enabled, shape = RoundedCornerShape(radius), color = color, contentColor = textColor) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // Custom content, when given, replaces the label entirely. The label is 14sp for small cells
      // and 28sp otherwise.
      if (content == null) Text(label, fontSize = (if (small) 14 else 28).sp, maxLines = 1) else content()
      // The first coordinate character sits in the bottom-right corner. A null pair or a null
      // element draws nothing.
      coordinates?.first?.let {
        Text(it.toString(), Modifier.align(Alignment.BottomEnd).padding(end = 2.dp), color = Color(0xFFB86A36), fontSize = 8.sp)
      }
      // The second coordinate character sits in the top-left corner, so both can show on one cell
      // without overlapping.
      coordinates?.second?.let {
        Text(it.toString(), Modifier.align(Alignment.TopStart).padding(start = 2.dp), color = Color(0xFFB86A36), fontSize = 8.sp)
      }
    }
  }
}
