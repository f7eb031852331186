/*
 * Checks the Durak card-game rules by encoding hand-built DurakState deals, applying attack,
 * defend, take and pass moves through rules.apply, and decoding the resulting state. Cards are
 * integers built by card, game fixes the trump card as the ace of spades with FIRST as attacker,
 * and a null result means the move was refused. The tests cover the opening deal, beating with
 * higher cards or trumps, throw-ins limited to ranks on the table and to the defender's hand,
 * refilling order and who attacks next.
 */
package ru.zentavex.features.games.durak

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonObject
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

/** FIRST attacks in the hand-made deals; spades are trumps. */
// Under Robolectric: outside it kotlin.random's first use breaks android.os.Build for the later tests.
@RunWith(AndroidJUnit4::class)
class DurakRulesTest {
    private val rules = Games.rules(GameKind.DURAK)
    private val clubs = 0
    private val diamonds = 1
    private val hearts = 2
    private val spades = 3

    // Nine ranks per suit, 6 to 14 (ace).
    private fun card(rank: Int, suit: Int) = suit * 9 + rank - 6
    private fun game(attacker: List<Int>, defender: List<Int>, stock: List<Int>): GameRecord {
        // The last argument is the bout's card limit, the defender's hand size capped at 6.
        val state = DurakState(listOf(attacker, defender), stock, card(14, spades), Side.FIRST, minOf(6, defender.size))
        return GameRecord("g", GameKind.DURAK, GamePhase.ACTIVE, Side.FIRST, 1, Side.FIRST,
            wireJson.encodeToJsonElement(DurakState.serializer(), state).jsonObject)
    }
    private fun GameRecord.play(actor: Side, action: String, card: Int = -1) = rules.apply(this, actor, Move(action, card))
    private fun GameRecord.state() = wireJson.decodeFromJsonElement(DurakState.serializer(), position!!)

    @Test fun theLowestTrumpLeadsAndTheFirstToShedAllCardsWins() {
        val dealt = rules.begin(GameRecord("g", GameKind.DURAK, GamePhase.INVITED, Side.FIRST))
        val deal = dealt.state()
        // The opening deal gives each side 6 cards and leaves 24 in the stock, all 36 cards.
        assertEquals(listOf(6, 6, 24), listOf(deal.hands[0].size, deal.hands[1].size, deal.stock.size))
        assertEquals(deal.trump, deal.stock.last())
        // A hand with no trump maps to 36, one past the highest card id, so it never counts as the
        // lowest.
        val lowest = deal.hands.map { hand -> hand.filter { Durak.suit(it) == Durak.suit(deal.trump) }.minOrNull() ?: 36 }
        // If neither hand holds a trump FIRST leads; otherwise the side with the lowest trump
        // attacks and has the turn.
        val leader = if (lowest.min() == 36) Side.FIRST else Side.entries[lowest.indexOf(lowest.min())]
        assertEquals(listOf(leader, leader), listOf(deal.attacker, dealt.turn))

        val last = game(listOf(card(7, clubs)), listOf(card(8, clubs), card(6, diamonds)), emptyList())
        // The attacker plays its only card with the stock empty, so once it is beaten FIRST has
        // shed everything and wins while the defender still holds a card.
        val won = last.play(Side.FIRST, "attack", card(7, clubs))!!.play(Side.SECOND, "defend", card(8, clubs))!!
        assertEquals(GamePhase.ENDED, won.phase)
        assertEquals(Side.FIRST, won.winner)
        assertEquals("Все карты сброшены", won.result)
    }

    @Test fun aBeatenBoutPassesTheAttackAndRefillsAttackerFirst() {
        val start = game(
            listOf(card(8, clubs), card(8, hearts), card(10, hearts), card(11, clubs), card(12, diamonds), card(13, diamonds)),
            listOf(card(7, clubs), card(9, diamonds), card(6, spades), card(9, hearts), card(14, clubs), card(14, diamonds)),
            listOf(card(6, hearts), card(7, hearts), card(7, spades), card(14, spades)),
        )
        val attacked = start.play(Side.FIRST, "attack", card(8, clubs))!!
        // A lower card of the same suit is refused, and so is a higher card of another plain suit.
        assertNull(attacked.play(Side.SECOND, "defend", card(7, clubs)))
        assertNull(attacked.play(Side.SECOND, "defend", card(9, diamonds)))
        // Any trump beats a plain card.
        val trumped = attacked.play(Side.SECOND, "defend", card(6, spades))!!
        // Throw-ins must match a rank already on the table, 8 or 6 here, so the 10 is refused.
        assertNull(trumped.play(Side.FIRST, "attack", card(10, hearts)))
        val beaten = trumped.play(Side.FIRST, "attack", card(8, hearts))!!.play(Side.SECOND, "defend", card(9, hearts))!!
        // Each side played two cards and holds four; the attacker draws first from the four-card
        // stock, taking its first two cards, and the defender gets the remaining two.
        val next = beaten.play(Side.FIRST, "pass")!!
        val s = next.state()
        assertEquals(Side.SECOND, next.turn)
        assertEquals(Side.SECOND, s.attacker)
        assertEquals(listOf(card(6, hearts), card(7, hearts)), s.hands[0].takeLast(2))
        assertEquals(listOf(card(7, spades), card(14, spades)), s.hands[1].takeLast(2))
        assertTrue(s.table.isEmpty() && s.stock.isEmpty())
    }

    @Test fun throwInsStopAtTheDefendersHandSizeAndATakenBoutKeepsTheAttacker() {
        val start = game(
            listOf(card(7, clubs), card(7, diamonds), card(9, hearts), card(10, hearts), card(11, hearts), card(12, hearts)),
            listOf(card(8, clubs), card(8, diamonds)),
            listOf(card(6, hearts), card(13, clubs), card(14, spades)),
        )
        // The defender holds two cards, so a second pair fills the table and closes the bout.
        val beaten = start.play(Side.FIRST, "attack", card(7, clubs))!!.play(Side.SECOND, "defend", card(8, clubs))!!
            .play(Side.FIRST, "attack", card(7, diamonds))!!.play(Side.SECOND, "defend", card(8, diamonds))!!
        assertEquals(Side.SECOND, beaten.turn)
        // Taking keeps the turn with the attacker, who may still throw in before the bout closes.
        val taking = start.play(Side.FIRST, "attack", card(7, clubs))!!.play(Side.SECOND, "take")!!
        assertEquals(Side.FIRST, taking.turn)
        // Only the rank 7 is on the table, so the 9 is refused.
        assertNull(taking.play(Side.FIRST, "attack", card(9, hearts)))
        // Taking, the second card closes the bout just the same.
        val next = taking.play(Side.FIRST, "attack", card(7, diamonds))!!
        val s = next.state()
        assertEquals(Side.FIRST, next.turn)
        assertEquals(Side.FIRST, s.attacker)
        // The attacker draws the first two stock cards back up to six, and the defender's four
        // picked-up cards plus the last stock card make five.
        assertEquals(listOf(card(6, hearts), card(13, clubs)), s.hands[0].takeLast(2))
        assertEquals(
            setOf(card(8, clubs), card(8, diamonds), card(7, clubs), card(7, diamonds), card(14, spades)),
            s.hands[1].toSet(),
        )
        // The limit for the next bout is recomputed as min(6, 5).
        assertEquals(5, s.cap)
    }
}
