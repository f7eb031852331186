/*
 * Checks the draughts rules on hand-built positions. The game helper lays pieces on an empty
 * 64-square board and lets a test adjust the counters in DraughtsState. It wraps the result in an
 * ACTIVE record at revision 1 with FIRST to move. Every move is a slide from one square to
 * another. A null from apply means the move is refused, and a record still on the same side's turn
 * means a capture series goes on. Lowercase letters are men and uppercase letters kings, with 'b'
 * and 'B' the pieces FIRST captures.
 */
package ru.zentavex.features.games.checkers

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side

/** Squares are row * 8 + column, row 0 on top; FIRST plays white ('w', king 'W') and moves up. */
// Under Robolectric: outside it kotlin.random's first use breaks android.os.Build for the later tests.
@RunWith(AndroidJUnit4::class)
class CheckersRulesTest {
    private val rules = Games.rules(GameKind.CHECKERS)

    /**
     * Pieces are given as square-to-letter pairs, with '.' filling the rest; tune edits the state
     * before it is serialised.
     */
    private fun game(vararg pieces: Pair<Int, Char>, tune: (DraughtsState) -> DraughtsState = { it }): GameRecord {
        val board = CharArray(64) { '.' }.also { b -> pieces.forEach { (at, piece) -> b[at] = piece } }.concatToString()
        val state = wireJson.encodeToJsonElement(DraughtsState.serializer(), tune(DraughtsState(board, Side.FIRST)))
        return GameRecord("g", GameKind.CHECKERS, GamePhase.ACTIVE, Side.FIRST, 1, Side.FIRST, state.jsonObject)
    }
    private fun sq(row: Int, column: Int) = row * 8 + column
    /**
     * The starting square travels as the move's position and the landing square as its target.
     */
    private fun GameRecord.slide(actor: Side, from: Int, to: Int) = rules.apply(this, actor, Move("slide", from, to))
    private fun GameRecord.state() = wireJson.decodeFromJsonElement(DraughtsState.serializer(), position!!)

    @Test fun takingTheLastPieceWins() {
        assertEquals(Side.FIRST, rules.begin(GameRecord("g", GameKind.CHECKERS, GamePhase.INVITED, Side.FIRST)).turn)
        // White on (3,2) jumps black on (2,3) and lands on (1,4). With no black piece left, SECOND
        // has no move and the game ends.
        val won = game(sq(3, 2) to 'w', sq(2, 3) to 'b').slide(Side.FIRST, sq(3, 2), sq(1, 4))!!
        assertEquals(GamePhase.ENDED, won.phase)
        assertEquals(Side.FIRST, won.winner)
        assertEquals("У соперника нет допустимых ходов", won.result)
    }

    @Test fun menStepForwardOnlyAndMustCaptureWhenTheyCan() {
        val quiet = game(sq(5, 4) to 'w', sq(0, 1) to 'b')
        // (6,3) is one row down, a backward step for a white man.
        assertNull(quiet.slide(Side.FIRST, sq(5, 4), sq(6, 3)))
        assertEquals('w', quiet.slide(Side.FIRST, sq(5, 4), sq(4, 5))!!.state().board[sq(4, 5)])
        // White on (5,0) can jump black on (4,1) to (3,2), so the quiet step from (5,4) is
        // refused.
        val capture = game(sq(5, 0) to 'w', sq(5, 4) to 'w', sq(4, 1) to 'b', sq(0, 7) to 'b')
        assertNull(capture.slide(Side.FIRST, sq(5, 4), sq(4, 5)))
        val taken = capture.slide(Side.FIRST, sq(5, 0), sq(3, 2))!!
        assertEquals('.', taken.state().board[sq(4, 1)])
        assertEquals(Side.SECOND, taken.turn)
    }

    @Test fun aSeriesGoesOnWithTheSamePieceAndTakesItsVictimsAtTheEnd() {
        // (6,1) jumps (5,2) to (4,3), and from there (4,3) jumps (5,4) to (6,5).
        val start = game(sq(6, 1) to 'w', sq(7, 6) to 'w', sq(5, 2) to 'b', sq(5, 4) to 'b', sq(0, 7) to 'b')
        val half = start.slide(Side.FIRST, sq(6, 1), sq(4, 3))!!
        assertEquals(Side.FIRST, half.turn)
        // Mid-series the first victim still stands on the board.
        assertEquals('b', half.state().board[sq(5, 2)])
        // Mid-series only the capturing piece may move.
        assertNull(half.slide(Side.FIRST, sq(7, 6), sq(6, 5)))
        // The second capture goes backwards, which a man may do.
        val done = half.slide(Side.FIRST, sq(4, 3), sq(6, 5))!!
        assertEquals(Side.SECOND, done.turn)
        assertEquals(listOf('.', '.'), listOf(sq(5, 2), sq(5, 4)).map { done.state().board[it] })
    }

    @Test fun aManCrowningMidSeriesCapturesOnAsAKing() {
        val start = game(sq(2, 1) to 'w', sq(1, 2) to 'b', sq(2, 5) to 'b', sq(0, 7) to 'b')
        // (2,1) jumps (1,2) and lands on row 0, which crowns a white man.
        val crowned = start.slide(Side.FIRST, sq(2, 1), sq(0, 3))!!
        assertEquals(Side.FIRST, crowned.turn)
        assertEquals('W', crowned.state().board[sq(0, 3)])
        // A king lands on any free square past its victim.
        val done = crowned.slide(Side.FIRST, sq(0, 3), sq(4, 7))!!
        assertEquals(Side.SECOND, done.turn)
        // Both victims are gone, (0,3) is empty, and the king stands on (4,7).
        assertEquals("...W", listOf(sq(1, 2), sq(2, 5), sq(0, 3), sq(4, 7)).map { done.state().board[it] }.joinToString(""))
    }

    @Test fun aKingMustLandWhereItsSeriesGoesOn() {
        // Past the man on (5, 2) only (4, 3) lets the king take the man on (2, 1) next.
        val start = game(sq(7, 0) to 'W', sq(5, 2) to 'b', sq(2, 1) to 'b', sq(0, 5) to 'b')
        // (2,5) also lies past (5,2) on the king's diagonal, but from there no further capture
        // follows.
        assertNull(start.slide(Side.FIRST, sq(7, 0), sq(2, 5)))
        val half = start.slide(Side.FIRST, sq(7, 0), sq(4, 3))!!
        assertEquals(Side.FIRST, half.turn)
        // From (4,3) the king jumps (2,1) to (1,0), which ends the series.
        assertEquals(Side.SECOND, half.slide(Side.FIRST, sq(4, 3), sq(1, 0))!!.turn)
    }

    @Test fun drawsByRepetitionMoveCountsAndTheShortEnding() {
        // Kings shuffle between squares no enemy piece reaches; each side also keeps a man.
        val kings = arrayOf(sq(7, 0) to 'W', sq(7, 4) to 'w', sq(0, 1) to 'B', sq(0, 3) to 'b')
        // Four plies return the kings to the starting squares.
        val dance = listOf(sq(7, 0) to sq(6, 1), sq(0, 1) to sq(1, 0), sq(6, 1) to sq(7, 0), sq(1, 0) to sq(0, 1))
        var game = game(*kings)
        // The position after the first ply comes back after plies 5 and 9. The third occurrence
        // ends the game, so the loop checks the game stays ACTIVE until then.
        for (ply in 0 until 9) {
            assertEquals(GamePhase.ACTIVE, game.phase)
            // Even plies are FIRST's and odd plies SECOND's.
            game = game.slide(if (ply % 2 == 0) Side.FIRST else Side.SECOND, dance[ply % 4].first, dance[ply % 4].second)!!
        }
        assertEquals("Троекратное повторение", game.result)
        assertNull(game.winner)
        // Fifteen moves of kings alone, or thirty without a capture or a crowning with four pieces.
        assertEquals("Ничья по числу ходов", game(*kings) { it.copy(kingPlies = 29) }.slide(Side.FIRST, sq(7, 0), sq(6, 1))!!.result)
        // The same counter does not end the game when a man moves instead.
        assertEquals(GamePhase.ACTIVE, game(*kings) { it.copy(kingPlies = 29) }.slide(Side.FIRST, sq(7, 4), sq(6, 3))!!.phase)
        // balancePlies at 59 plus one makes 60 plies, thirty moves, with four pieces on the board.
        assertEquals("Ничья по числу ходов", game(*kings) { it.copy(balancePlies = 59) }.slide(Side.FIRST, sq(7, 0), sq(6, 1))!!.result)
        // A lone king against a king and a man: five moves.
        val lone = game(sq(7, 0) to 'W', sq(7, 4) to 'w', sq(0, 1) to 'B') { it.copy(shortEndPlies = 9) }
        assertEquals("Ничья в окончании", lone.slide(Side.FIRST, sq(7, 0), sq(6, 1))!!.result)
    }
}
