/*
 * Checks the chess rules behind Games.rules by building positions, sending moves through
 * rules.apply and reading the resulting record and its decoded ChessState. Positions come either
 * from rules.begin on an invited record or from game, which places named pieces on an empty board
 * and serializes the state into an active record. Moves travel as Move(action, from, to, choice)
 * with squares converted by sq, and a null result from apply means the rules refused the move. The
 * tests cover mate, castling, en passant, promotion, pins, stalemate, bare kings, claimed draws
 * and draw offers.
 */
package ru.zentavex.features.games.chess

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

/** FIRST, the inviter, plays white (uppercase). */
// Under Robolectric: outside it kotlin.random's first use breaks android.os.Build for the later tests.
@RunWith(AndroidJUnit4::class)
class ChessRulesTest {
    private val rules = Games.rules(GameKind.CHESS)

    /**
     * Maps algebraic names to board indices counted from a8 row by row: "a8" gives (8-8)*8+0 = 0,
     * "e2" gives (8-2)*8+4 = 52 and "h1" gives 63.
     */
    private fun sq(name: String) = (8 - (name[1] - '0')) * 8 + (name[0] - 'a')
    private fun begin() = rules.begin(GameRecord("g", GameKind.CHESS, GamePhase.INVITED, Side.FIRST))
    /**
     * Starts from 64 '.' cells, writes each named piece at its square, and wraps the encoded state
     * in an ACTIVE record whose turn matches the state's; tune lets a test alter fields such as
     * halfMoves before encoding.
     */
    private fun game(vararg pieces: Pair<String, Char>, turn: Side = Side.FIRST, tune: (ChessState) -> ChessState = { it }): GameRecord {
        val board = CharArray(64) { '.' }.also { b -> pieces.forEach { (at, piece) -> b[sq(at)] = piece } }.concatToString()
        val state = wireJson.encodeToJsonElement(ChessState.serializer(), tune(ChessState(board, Side.FIRST, turn)))
        return GameRecord("g", GameKind.CHESS, GamePhase.ACTIVE, Side.FIRST, 1, turn, state.jsonObject)
    }
    /**
     * Slides are the default action; choice carries the promotion letter, empty when none is
     * needed.
     */
    private fun GameRecord.play(actor: Side, from: String, to: String, choice: String = "", action: String = "slide") =
        rules.apply(this, actor, Move(action, sq(from), sq(to), choice))
    private fun GameRecord.state() = wireJson.decodeFromJsonElement(ChessState.serializer(), position!!)
    private fun GameRecord.at(square: String) = state().board[sq(square)]

    @Test fun foolsMateWinsForBlack() {
        val start = begin()
        // White moves first, so a black move in the opening position is refused.
        assertNull(start.play(Side.SECOND, "e7", "e5"))
        // f3, e5, g4 and Qh4 leave White in check with no legal reply.
        val mate = start.play(Side.FIRST, "f2", "f3")!!.play(Side.SECOND, "e7", "e5")!!
            .play(Side.FIRST, "g2", "g4")!!.play(Side.SECOND, "d8", "h4")!!
        assertEquals(GamePhase.ENDED, mate.phase)
        assertEquals(Side.SECOND, mate.winner)
        assertEquals("Мат", mate.result)
    }

    @Test fun castlingNeedsTheRightsAndAKingPathOutOfCheck() {
        val free = game("e1" to 'K', "h1" to 'R', "a8" to 'k', "b8" to 'n')
        // With the f1 and g1 path free, e1 to g1 castles and the h1 rook lands on f1.
        val short = free.play(Side.FIRST, "e1", "g1")!!
        assertEquals("RK", "${short.at("f1")}${short.at("g1")}")
        // The rook on f8 covers f1; the knight on a3 covers b1, which only the rook crosses.
        val covered = game("e1" to 'K', "a1" to 'R', "h1" to 'R', "b7" to 'k', "f8" to 'r', "a3" to 'n')
        assertNull(covered.play(Side.FIRST, "e1", "g1"))
        val long = covered.play(Side.FIRST, "e1", "c1")!!
        assertEquals(".KR", "${long.at("a1")}${long.at("c1")}${long.at("d1")}")
        // The rook on e8 gives check, and the king may not castle out of it.
        assertNull(game("e1" to 'K', "h1" to 'R', "b7" to 'k', "e8" to 'r').play(Side.FIRST, "e1", "g1"))
        // The king leaves and returns, so the position matches free but castling stays refused
        // because the king has moved.
        val moved = free.play(Side.FIRST, "e1", "e2")!!.play(Side.SECOND, "b8", "c6")!!
            .play(Side.FIRST, "e2", "e1")!!.play(Side.SECOND, "c6", "b8")!!
        assertNull(moved.play(Side.FIRST, "e1", "g1"))
    }

    @Test fun enPassantOnlyRightAfterTheDoubleStep() {
        // Black's d7 to d5 passes the white pawn on e5, making d6 the en passant target.
        val pushed = game("e1" to 'K', "e5" to 'P', "e8" to 'k', "d7" to 'p', turn = Side.SECOND).play(Side.SECOND, "d7", "d5")!!
        val taken = pushed.play(Side.FIRST, "e5", "d6")!!
        // The captured pawn is removed from d5, not from the destination square, and is recorded
        // in taken.
        assertEquals("P.", "${taken.at("d6")}${taken.at("d5")}")
        assertEquals("p", taken.state().taken)
        // After one quiet move by each side the same capture is refused.
        assertNull(pushed.play(Side.FIRST, "e1", "f1")!!.play(Side.SECOND, "e8", "f8")!!.play(Side.FIRST, "e5", "d6"))
    }

    @Test fun aPawnOnTheLastRowBecomesTheChosenPiece() {
        val game = game("e1" to 'K', "h2" to 'P', "b7" to 'P', "h5" to 'k')
        // Legal moves to the last rank come in one entry per piece, in the order Q, R, B, N.
        assertEquals(listOf('Q', 'R', 'B', 'N'), Chess.legal(game.state(), sq("b7")).map { it.promotion })
        // A promotion with no choice, or with a king as the choice, is refused.
        assertNull(game.play(Side.FIRST, "b7", "b8"))
        assertNull(game.play(Side.FIRST, "b7", "b8", "K"))
        assertEquals('N', game.play(Side.FIRST, "b7", "b8", "N")!!.at("b8"))
        // The choice is written uppercase for Black too, and the placed piece takes Black's
        // lowercase form.
        assertEquals('q', game("e1" to 'K', "b2" to 'p', "h5" to 'k', turn = Side.SECOND).play(Side.SECOND, "b2", "b1", "Q")!!.at("b1"))
    }

    @Test fun noMoveMayExposeTheKingAndStalemateOrBareKingsDraw() {
        // The bishop is pinned on the e-file by the rook on e8, so moving off the file is refused.
        assertNull(game("e1" to 'K', "e2" to 'B', "e8" to 'r', "a8" to 'k').play(Side.FIRST, "e2", "d3"))
        // After Qg6 the king on h8 is not in check and g8, g7 and h7 are all covered, so the game
        // ends with no winner.
        val stalemate = game("f7" to 'K', "g1" to 'Q', "h8" to 'k').play(Side.FIRST, "g1", "g6")!!
        assertEquals(GamePhase.ENDED, stalemate.phase)
        assertNull(stalemate.winner)
        assertEquals("Пат", stalemate.result)
        // Capturing the last black piece leaves king against king, which ends the game.
        assertEquals("Недостаточно материала", game("d1" to 'K', "e2" to 'n', "h8" to 'k').play(Side.FIRST, "d1", "e2")!!.result)
    }

    @Test fun repetitionAndFiftyMovesAreDrawnOnClaim() {
        var game = begin()
        // A claim with nothing to claim is refused.
        assertNull(rules.apply(game, Side.FIRST, Move("claim")))
        val dance = listOf("g1" to "f3", "g8" to "f6", "f3" to "g1", "f6" to "g8")
        // Seven moves leave Black's f6 knight one step from restoring the opening position, which
        // first appeared at the start and again after the fourth move.
        repeat(7) { game = game.play(if (it % 2 == 0) Side.FIRST else Side.SECOND, dance[it % 4].first, dance[it % 4].second)!! }
        // Black's step back brings the opening position a third time: claimed with the move, or after it.
        val withMove = game.play(Side.SECOND, "f6", "g8", action = "claim")!!
        assertEquals("Троекратное повторение", withMove.result)
        assertEquals("n.", "${withMove.at("g8")}${withMove.at("f6")}")
        // White can also claim on its own turn after Black's move brings the third repetition.
        val claimed = rules.apply(game.play(Side.SECOND, "f6", "g8")!!, Side.FIRST, Move("claim"))!!
        assertEquals(GamePhase.ENDED, claimed.phase)
        assertNull(claimed.winner)
        assertEquals("Троекратное повторение", claimed.result)
        // With halfMoves at 99, one quiet rook move makes 100 half-moves, that is fifty moves by
        // each side, and Black's claim succeeds.
        val quiet = game("e1" to 'K', "a1" to 'R', "h8" to 'k') { it.copy(halfMoves = 99) }.play(Side.FIRST, "a1", "a2")!!
        assertEquals("Правило 50 ходов", rules.apply(quiet, Side.SECOND, Move("claim"))!!.result)
    }

    @Test fun aDrawIsOfferedOnOnesTurnAndTheOtherSideAnswers() {
        val start = begin()
        // At the start it is White's turn, so Black cannot offer a draw.
        assertNull(rules.apply(start, Side.SECOND, Move("drawOffer")))
        val offered = rules.apply(start, Side.FIRST, Move("drawOffer"))!!
        assertEquals(Side.FIRST, offered.drawOffer)
        // The offering side cannot accept its own offer.
        assertNull(rules.apply(offered, Side.FIRST, Move("drawAccept")))
        val declined = rules.apply(offered, Side.SECOND, Move("drawDecline"))!!
        assertNull(declined.drawOffer)
        assertEquals(GamePhase.ACTIVE, declined.phase)
        // The offer outlasts the offering side's own move.
        val agreed = rules.apply(offered.play(Side.FIRST, "e2", "e4")!!, Side.SECOND, Move("drawAccept"))!!
        assertEquals(GamePhase.ENDED, agreed.phase)
        assertNull(agreed.winner)
        assertEquals("Ничья по соглашению", agreed.result)
    }
}
