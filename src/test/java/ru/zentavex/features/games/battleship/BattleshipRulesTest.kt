/*
 * Checks the battleship rules directly through Games.rules. Records start from an invite, moves
 * are applied per side, and a null from apply means the move is refused. The sea is read two ways:
 * the full SeaState held in the record, with both fleets, and a side's SeaView from rules.project,
 * which shows what that player sees of the rival. Cells run 0 to 99, with the row at cell / 10 and
 * the column at cell % 10.
 */
package ru.zentavex.features.games.battleship

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side

// Under Robolectric: outside it kotlin.random's first use breaks android.os.Build for the later tests.
@RunWith(AndroidJUnit4::class)
class BattleshipRulesTest {
    private val rules = Games.rules(GameKind.BATTLESHIP)

    private fun begin() = rules.begin(GameRecord("g", GameKind.BATTLESHIP, GamePhase.INVITED, Side.FIRST))
    /**
     * Arguments a move doesn't use default to -1 and an empty choice.
     */
    private fun GameRecord.play(actor: Side, action: String, position: Int = -1, target: Int = -1, choice: String = "") =
        rules.apply(this, actor, Move(action, position, target, choice))
    private fun GameRecord.sea() = wireJson.decodeFromJsonElement(SeaState.serializer(), position!!)
    /**
     * rival is the opponent's grid as viewer sees it after projection.
     */
    private fun GameRecord.rivalSeenBy(viewer: Side) =
        wireJson.decodeFromJsonElement(SeaView.serializer(), rules.project(this, viewer).position!!).rival

    // Both sides keep the fleets dealt at the start and press ready, FIRST then SECOND.
    private fun battle() = begin().play(Side.FIRST, "ready")!!.play(Side.SECOND, "ready")!!

    @Test fun sinkingTheWholeFleetWinsAndOnlyAMissPassesTheTurn() {
        var game = battle()
        // Once both sides are ready, FIRST fires first.
        assertEquals(Side.FIRST, game.turn)
        val ships = game.sea().fleets.map { it.ships.flatten() }
        // The first cell outside the rival fleet is a miss, which passes the turn.
        game = game.play(Side.FIRST, "shot", (0..99).first { it !in ships[1] })!!
        assertEquals(Side.SECOND, game.turn)
        game = game.play(Side.SECOND, "shot", (0..99).first { it !in ships[0] })!!
        assertEquals(Side.FIRST, game.turn)
        // Each hit keeps the turn. The last hit ends the game, so the turn is not checked after
        // it.
        ships[1].forEachIndexed { i, cell ->
            game = game.play(Side.FIRST, "shot", cell)!!
            if (i < ships[1].lastIndex) assertEquals(Side.FIRST, game.turn)
        }
        assertEquals(GamePhase.ENDED, game.phase)
        assertEquals(Side.FIRST, game.winner)
        assertEquals("Флот соперника потоплен", game.result)
    }

    @Test fun aSunkShipIsRingedWithMissesThatCannotBeShotAgain() {
        var game = battle()
        val ship = game.sea().fleets[1].ships[0]
        game = game.play(Side.FIRST, "shot", ship[0])!!
        assertEquals(SeaCell.HIT, game.rivalSeenBy(Side.FIRST)[ship[0]])
        // A cell already shot is refused.
        assertNull(game.play(Side.FIRST, "shot", ship[0]))
        ship.drop(1).forEach { game = game.play(Side.FIRST, "shot", it)!! }
        val rival = game.rivalSeenBy(Side.FIRST)
        // The ring is every cell within one row and one column of a ship cell but outside the
        // ship. For example, a ship on 0 and 1 is ringed by 2, 10, 11 and 12.
        val ring = (0..99).filter { c -> c !in ship && ship.any { abs(it / 10 - c / 10) <= 1 && abs(it % 10 - c % 10) <= 1 } }
        assertTrue(ship.all { rival[it] == SeaCell.SUNK })
        assertTrue(ring.all { rival[it] == SeaCell.MISS })
        // Cells the sinking marked as misses cannot be shot either.
        assertNull(game.play(Side.FIRST, "shot", ring.first()))
    }

    @Test fun shipsMayNeitherTouchNorLeaveTheBoardAndReadyNeedsTheWholeFleet() {
        // clearFleet empties the fleet, so ready is refused until every ship is placed again.
        var game = begin().play(Side.FIRST, "clearFleet")!!
        assertNull(game.play(Side.FIRST, "ready"))
        // placeShip takes the ship index as position, the start cell as target and the orientation
        // as choice. Ship 0 is four cells long (0 to 3 here).
        game = game.play(Side.FIRST, "placeShip", 0, 0, "horizontal")!!
        // Ship 1 on 4 to 6 would touch ship 0 at cell 3.
        assertNull(game.play(Side.FIRST, "placeShip", 1, 4, "horizontal"))
        // Cell 14 lies diagonally next to cell 3, and diagonal contact counts as touching.
        assertNull(game.play(Side.FIRST, "placeShip", 1, 14, "vertical"))
        // Starting at 58, three cells would run past the end of row 5.
        assertNull(game.play(Side.FIRST, "placeShip", 1, 58, "horizontal"))
        // Starting at 81, three cells down would run past the bottom row.
        assertNull(game.play(Side.FIRST, "placeShip", 1, 81, "vertical"))
        // Starting at 5 leaves cell 4 free between the two ships.
        game = game.play(Side.FIRST, "placeShip", 1, 5, "horizontal")!!
        // A ship may be turned over its own old cells.
        game = game.play(Side.FIRST, "placeShip", 0, 0, "vertical")!!
        assertEquals(listOf(listOf(0, 10, 20, 30), listOf(5, 6, 7)), game.sea().fleets[0].ships.take(2))
        // Removing ship 0 leaves the fleet incomplete again.
        game = game.play(Side.FIRST, "removeShip", 0)!!
        assertNull(game.play(Side.FIRST, "ready"))
        // shuffle deals a whole fleet again. Once FIRST is ready, the turn goes to SECOND, which
        // is still setting up.
        game = game.play(Side.FIRST, "shuffle")!!.play(Side.FIRST, "ready")!!
        assertEquals(Side.SECOND, game.turn)
        // A side that is ready can no longer change its fleet.
        assertNull(game.play(Side.FIRST, "shuffle"))
    }
}
