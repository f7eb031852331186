/*
 * Draws the battleship sea panel: while the fleet is being set up it shows the player's own grid
 * with a ship picker, a rotate button, a remove button and fleet buttons, and afterwards it shows
 * the rival's field and the player's own field. No click changes the board itself; each one
 * becomes a Move passed to the move callback, and the caller supplies the next SeaView to draw.
 * Only the chosen ship slot and its orientation are held locally, in saveable state. SeaField puts
 * a caption above SeaGrid, which paints the 10-wide board with colours, marks and spoken names.
 */
package ru.zentavex.features.games.battleship

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import ru.zentavex.features.games.engine.Move
import ru.zentavex.ui.components.Board
import ru.zentavex.ui.components.BoardCell

@Composable
fun SeaPanel(view: SeaView, enabled: Boolean, move: (Move) -> Unit) {
    // Indexes both Battleship.lengths and view.ownShips; null means no ship is chosen, so no setup
    // cell is playable. Saveable state keeps the choice across configuration changes.
    var slot by rememberSaveable { mutableStateOf<Int?>(null) }
    var vertical by rememberSaveable { mutableStateOf(false) }
    val configuration = LocalConfiguration.current

    if (view.setup) {
        val ships = view.ownShips
        // Copied into a local val so the lambdas below can smart-cast it from Int? to Int.
        val selected = slot
        Text("Расстановка", style = MaterialTheme.typography.titleMedium)
        // A cell is playable only if Battleship.placement returns a non-null placement of the
        // chosen ship starting there in the current orientation; the chosen ship's cells are
        // passed in so they get a distinct colour.
        SeaGrid(
            view.own,
            own = true,
            modifier = Modifier.widthIn(max = 400.dp),
            playable = { cell ->
                enabled && selected != null &&
                    Battleship.placement(ships, selected, cell, vertical) != null
            },
            choice = {
                if (selected != null) {
                    move(Move("placeShip", selected, it, if (vertical) "vertical" else "horizontal"))
                }
            },
            selectedCells = ships.getOrNull(selected ?: -1) ?: emptyList(),
        )
        if (ships.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The chips walk over lengths but read ships[index], so ownShips must have one
                // entry per length, in the same order. Picking a slot reads the orientation from a
                // ship already placed: on a 10-wide board, cells that differ by 10 are stacked, so
                // cells 23 and 33 mean vertical and 23 and 24 mean horizontal. An empty or
                // one-cell ship falls back to horizontal.
                Battleship.lengths.forEachIndexed { index, length ->
                    FilterChip(
                        selected = selected == index,
                        onClick = {
                            slot = index
                            vertical = ships[index].size > 1 && ships[index][1] - ships[index][0] == 10
                        },
                        label = { Text("$length × " + if (ships[index].isEmpty()) "·" else "✓") },
                        enabled = enabled,
                    )
                }
            }
            if (selected != null) {
                Row {
                    TextButton({ vertical = !vertical }, enabled = enabled) {
                        Text(if (vertical) "↕ Повернуть" else "↔ Повернуть")
                    }
                    // Removal is enabled only when the chosen slot already holds cells.
                    TextButton(
                        { move(Move("removeShip", selected)) },
                        enabled = enabled && ships[selected].isNotEmpty(),
                    ) {
                        Text("Убрать")
                    }
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton({ move(Move("shuffle")) }, enabled = enabled) { Text("Случайно") }
            if (ships.isNotEmpty()) {
                TextButton(
                    {
                        move(Move("clearFleet"))
                        // Reselects the first slot so placing can start again at once; index 0
                        // exists because this button is shown only when ships is non-empty.
                        slot = 0
                    },
                    enabled = enabled,
                ) {
                    Text("Сбросить")
                }
            }
            // Battle can start only once no ship slot is empty.
            Button(
                { move(Move("ready")) },
                enabled = enabled && ships.none { it.isEmpty() },
            ) {
                Text("В бой")
            }
        }
    } else {
        // Held as composable lambdas so the same two fields can be placed either one after another
        // or side by side in a Row. Only unshot WATER cells on the rival's field accept a shot,
        // and the own field never accepts clicks.
        val enemy: @Composable (Modifier) -> Unit = { modifier ->
            SeaField(
                "Поле соперника",
                view.rival,
                own = false,
                modifier = modifier,
                playable = { enabled && view.rival[it] == SeaCell.WATER },
                choose = { move(Move("shot", it)) },
            )
        }
        val mine: @Composable (Modifier) -> Unit = { modifier ->
            SeaField("Моё поле", view.own, own = true, modifier = modifier, playable = { false }, choose = {})
        }

        val landscape = configuration.screenWidthDp > configuration.screenHeightDp
        // Narrow portrait screens get a size cap per field of (height − 206) / 2 dp, clamped to
        // 190..330. A height of 800 gives 297 dp; a height of 500 gives 147, which is raised to
        // 190.
        if (configuration.screenWidthDp < 600 && !landscape) {
            val side = ((configuration.screenHeightDp - 206) / 2).coerceIn(190, 330).dp
            enemy(Modifier.widthIn(max = side))
            mine(Modifier.widthIn(max = side))
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Wide or landscape screens split the row equally between the two fields.
                enemy(Modifier.weight(1f))
                mine(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun SeaField(
    label: String,
    cells: List<SeaCell>,
    own: Boolean,
    modifier: Modifier,
    playable: (Int) -> Boolean,
    choose: (Int) -> Unit,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, Modifier.padding(bottom = 3.dp), style = MaterialTheme.typography.labelLarge)
        SeaGrid(cells, own, Modifier, playable, choose)
    }
}

@Composable
private fun SeaGrid(
    cells: List<SeaCell>,
    own: Boolean,
    modifier: Modifier,
    playable: (Int) -> Boolean,
    choice: (Int) -> Unit,
    selectedCells: List<Int> = emptyList(),
) {
    val water = Color(0xFFFFEFD8)
    val ship = Color(0xFF246252)
    val hit = Color(0xFFAA452F)
    Box(
        modifier
            .background(ship, RoundedCornerShape(4.dp))
            .padding(1.dp),
    ) {
        // it is the cell index, read row by row. cells must have an entry for each of the board's
        // indexes, or cells[it] throws.
        Board(10, gap = 1.dp) {
            val state = cells[it]
            val suffix = when (state) {
                SeaCell.WATER -> ""
                SeaCell.SHIP -> ""
                SeaCell.MISS -> "·"
                SeaCell.HIT -> "×"
                SeaCell.SUNK -> "×"
            }
            // A hit on the player's own board stays the solid ship colour with a white mark, while
            // on the rival's board it shows on water with a red mark. A sunk cell is always filled
            // with the hit colour and has a white mark.
            val background = when (state) {
                SeaCell.WATER, SeaCell.MISS -> water
                SeaCell.SHIP -> if (selectedCells.contains(it)) Color(0xFFAD7546) else ship.copy(alpha = 0.72f)
                SeaCell.HIT -> if (own) ship else water
                SeaCell.SUNK -> hit
            }
            val foreground = when {
                state == SeaCell.SUNK -> Color.White
                own && state == SeaCell.HIT -> Color.White
                else -> hit
            }
            // Spoken name is column letter plus row number: index 23 gives the fourth letter and
            // row 3. Unshot water reads differently on the rival's board because its contents are
            // hidden.
            val name = "${"АБВГДЕЖЗИК"[it % 10]}${it / 10 + 1}, " + when (state) {
                SeaCell.WATER -> if (own) "вода" else "не открыто"
                SeaCell.SHIP -> "корабль"
                SeaCell.MISS -> "мимо"
                SeaCell.HIT -> "попадание"
                SeaCell.SUNK -> "потоплен"
            }
            BoardCell(
                label = suffix,
                name = name,
                color = background,
                enabled = playable(it),
                onClick = { choice(it) },
                textColor = foreground,
                small = true,
            )
        }
    }
}
