/*
 * Shows the board for one game record by decoding its JSON position with wireJson into the state
 * type for the record's kind and handing it to that kind's panel. A shared status line appears
 * above the board for every kind except checkers and chess, which receive the status text and draw
 * it themselves. When there is no position, only the status line is shown. Tic-tac-toe is drawn
 * here as a 3×3 grid, and each tap on it sends Move("mark", index).
 */
package ru.zentavex.features.games.engine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.decodeFromJsonElement
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.battleship.SeaPanel
import ru.zentavex.features.games.battleship.SeaView
import ru.zentavex.features.games.checkers.DraughtsPanel
import ru.zentavex.features.games.checkers.DraughtsState
import ru.zentavex.features.games.chess.ChessPanel
import ru.zentavex.features.games.chess.ChessState
import ru.zentavex.features.games.durak.DurakPanel
import ru.zentavex.features.games.durak.DurakView
import ru.zentavex.features.games.tictactoe.TicTacToeState

@Composable
fun GamePanel(
    game: GameRecord,
    side: Side,
    enabled: Boolean,
    status: String,
    move: (Move) -> Unit,
) {
    // Checkers and chess still get the shared status line when the position is null, because their
    // own panels are never reached in that case.
    if (game.kind !in setOf(GameKind.CHECKERS, GameKind.CHESS) || game.position == null) {
        GameStatus(status)
    }
    // The early return leaves nothing but the status line when no position has arrived.
    val position = game.position ?: return
    when(game.kind){
        // Each branch decodes the same JSON into a different type, so the position must fit the
        // schema for game.kind or kotlinx.serialization throws.
        GameKind.TIC_TAC_TOE -> TicTacToePanel(wireJson.decodeFromJsonElement<TicTacToeState>(position), side, enabled, move)
        GameKind.BATTLESHIP -> SeaPanel(wireJson.decodeFromJsonElement<SeaView>(position), enabled, move)
        GameKind.CHECKERS -> DraughtsPanel(wireJson.decodeFromJsonElement<DraughtsState>(position), side, enabled, status, move)
        GameKind.CHESS -> ChessPanel(wireJson.decodeFromJsonElement<ChessState>(position), side, enabled, status, move)
        GameKind.DURAK -> DurakPanel(wireJson.decodeFromJsonElement<DurakView>(position), side, enabled, move)
    }
}

/**
 * Null parts are dropped before joining, so ("Ход", null) gives "Ход" and ("Ход", "2") gives "Ход
 * · 2".
 */
@Composable fun GameStatus(status: String, detail: String? = null) = Text(listOfNotNull(status, detail).joinToString(" · "), style=MaterialTheme.typography.labelLarge)

@Composable private fun TicTacToePanel(state: TicTacToeState, side: Side, enabled: Boolean, move:(Move)->Unit){
    // The side equal to state.first owns ×, and the other side owns ○.
    Text(if(state.first==side)"Ваш знак · ×" else "Ваш знак · ○")
    Column(Modifier.widthIn(max=390.dp).fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(8.dp)){
        // A flat list of 9 cells becomes 3 rows of 3.
        val rows = state.cells.chunked(3)
        rows.forEachIndexed{row, cells ->
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top){
                cells.forEachIndexed{col, cell->
                    val index=row*3+col
                    // Any non-null cell that is not state.first is drawn as ○.
                    val mark = when { cell == null -> ""; cell == state.first -> "×"; else -> "○" }
                    // A cell is tappable only while input is enabled and the cell is empty, so
                    // taps on occupied cells send no move.
                    Surface(
                        onClick={move(Move("mark", index))}, enabled=enabled && cell==null,
                        modifier=Modifier.weight(1f).aspectRatio(1f).semantics { contentDescription="Строка ${row+1}, столбец ${col+1} ${if(mark.isEmpty()) "пусто" else mark}" },
                        shape=RoundedCornerShape(16.dp), color=Color(0xfff8e8cb)
                    ){
                        Box(contentAlignment=Alignment.Center){
                            Text(mark, fontSize=52.sp, color=if(mark=="×") Color(0xffa43e26) else Color(0xff215044))
                        }
                    }
                }
            }
        }
    }
}
