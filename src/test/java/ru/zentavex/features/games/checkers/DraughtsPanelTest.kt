/*
 * Drives the DraughtsPanel composable inside MainActivity with a live game. Each pair of taps is
 * captured as a Move, applied with the checkers rules to a record held in Compose state, and the
 * panel recomposes with the new position. Squares are found by the start of their content
 * description. A target square must show the "·" marker before it is tapped.
 */
package ru.zentavex.features.games.checkers

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.zentavex.MainActivity
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side

/** Squares are row * 8 + column, row 0 on top; a cell is named like "c3, белая шашка". */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DraughtsPanelTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val rules = Games.rules(GameKind.CHECKERS)

    /**
     * Matches the square name followed by a comma anywhere in the description, so the piece part
     * after it may vary.
     */
    private fun square(name: String) = compose.onNode(hasContentDescription("$name,", substring = true))

    @Test fun aTappedPieceSlidesToAMarkedSquareAndOnlyACapturerMayMove() {
        // A Compose state delegate, so assigning game recomposes the panel.
        var game by mutableStateOf(rules.begin(GameRecord("g", GameKind.CHECKERS, GamePhase.INVITED, Side.FIRST)))
        val sent = mutableListOf<Move>()
        compose.runOnUiThread {
            compose.activity.setContent {
                Column {
                    val state = wireJson.decodeFromJsonElement(DraughtsState.serializer(), game.position!!)
                    // The panel is always enabled, and each move it emits is collected rather than
                    // sent.
                    DraughtsPanel(state, game.turn!!, enabled = true, status = "Ваш ход") { sent += it }
                }
            }
        }
        fun play(from: String, to: String): Move {
            square(from).performClick()
            square(to).assert(hasText("·")).performClick()
            // Exactly one move must be emitted per pair of taps; it is then applied for whichever
            // side holds the turn.
            return sent.single().also { sent.clear(); game = rules.apply(game, game.turn!!, it)!! }
        }
        // c3 is square 42, row 5 and column 2: letters count columns from a, and the number is 8
        // minus the row.
        assertEquals(Move("slide", 42, 35), play("c3", "d4"))
        // Black steps into d4's reach: the capture is compulsory.
        assertEquals(Move("slide", 21, 28), play("f6", "e5"))
        compose.waitForIdle()
        // Only clickable, enabled nodes are counted, and the capturing piece must be the only one.
        val open = compose.onAllNodes(hasClickAction() and isEnabled()).fetchSemanticsNodes()
        assertEquals(listOf("d4, белая шашка"), open.flatMap { it.config[SemanticsProperties.ContentDescription] })
        // d4 (35) jumps e5 (28) and lands on f6 (21).
        assertEquals(Move("slide", 35, 21), play("d4", "f6"))
    }
}
