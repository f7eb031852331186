/*
 * Checks tic-tac-toe rules by replaying cell sequences from a begun game and inspecting phase,
 * winner, result and turn. Cells are indices 0 to 8, and apply returns null for a mark that is not
 * allowed.
 */
package ru.zentavex.features.games.tictactoe

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side

// Under Robolectric: outside it kotlin.random's first use breaks android.os.Build for the later tests.
@RunWith(AndroidJUnit4::class)
class TicTacToeRulesTest {
    private val rules = Games.rules(GameKind.TIC_TAC_TOE)

    // The inviter (FIRST) marks first; the sides then alternate.
    private fun play(vararg cells: Int) =
        cells.foldIndexed(rules.begin(GameRecord("g", GameKind.TIC_TAC_TOE, GamePhase.INVITED, Side.FIRST))) { i, game, cell ->
            checkNotNull(rules.apply(game, if (i % 2 == 0) Side.FIRST else Side.SECOND, Move("mark", cell)))
        }

    @Test fun threeInARowWinsAndEndsTheGame() {
        // SECOND may not mark before FIRST has.
        assertNull(rules.apply(play(), Side.SECOND, Move("mark", 4)))
        // Cell 4 is already taken by FIRST, so SECOND's mark there is refused.
        assertNull(rules.apply(play(4), Side.SECOND, Move("mark", 4)))
        // FIRST takes 0, 1 and 2, the top row, on its third mark.
        val won = play(0, 3, 1, 4, 2)
        assertEquals(GamePhase.ENDED, won.phase)
        assertEquals(Side.FIRST, won.winner)
        assertEquals("Три в ряд", won.result)
        assertNull(won.turn)
        assertNull(rules.apply(won, Side.SECOND, Move("mark", 8)))
    }

    @Test fun aFullBoardIsADrawUnlessTheLastMarkCompletesALine() {
        // FIRST holds 0, 2, 3, 7, 8 and SECOND holds 1, 4, 5, 6, so no line is complete when the
        // board fills.
        val draw = play(0, 1, 2, 4, 3, 5, 7, 6, 8)
        assertEquals(GamePhase.ENDED, draw.phase)
        assertNull(draw.winner)
        assertEquals("Ничья", draw.result)
        // FIRST's ninth mark on 8 completes the column 2, 5, 8, so the win takes priority over the
        // full board.
        val last = play(0, 1, 2, 3, 5, 4, 7, 6, 8)
        assertEquals(Side.FIRST, last.winner)
        assertEquals("Три в ряд", last.result)
    }
}
