/*
 * Runs a two-player game of Durak on a 36-card deck where each card is an integer, with card / 9
 * as the suit and card % 9 as the rank. start shuffles and deals, and move sends each action to
 * attack, defend or the pass and take checks, returning null for any move it rejects. A bout ends
 * in settle, which gives table cards to a defender who took, refills both hands from the stock and
 * chooses the next attacker. view shows the rival hand and the stock only as counts, and
 * validateView checks a received view against the same card bounds.
 */
package ru.zentavex.features.games.durak

import kotlin.random.Random
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonObject
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Position
import ru.zentavex.features.games.engine.Rules
import ru.zentavex.features.games.engine.Side

object Durak : Rules<DurakState>(DurakState.serializer()) {
    /**
     * Cards 0..8 are suit 0, 9..17 are suit 1, and so on; for example card 22 has suit 2 and rank
     * 4, so label gives "10♥".
     */
    fun suit(card: Int): Int = card / 9
    private fun rank(card: Int): Int = card % 9
    private val ranks = listOf("6", "7", "8", "9", "10", "В", "Д", "К", "Т")
    val suits = listOf("♣", "♦", "♥", "♠")
    fun label(card: Int): String = ranks[rank(card)] + suits[suit(card)]

    override fun start(first: Side): Position<DurakState> =
        deal((0..35).shuffled(Random), first)

    /** Deals the deck; the holder of the lowest trump attacks first. */
    internal fun deal(deck: List<Int>, defaultFirst: Side): Position<DurakState> {
        // The trump card stays as the last card of the stock, so draws from the front reach it
        // last.
        val trump = deck.last()
        val hands = listOf(deck.take(6), deck.drop(6).take(6))
        // Every filtered card has the trump suit, so the smallest integer is the lowest trump; if
        // neither hand holds a trump, defaultFirst attacks.
        val lowest = hands.flatten()
            .filter { suit(it) == suit(trump) }.minOrNull()
        val first = lowest?.let {
            if (it in hands[0]) Side.FIRST else Side.SECOND
        } ?: defaultFirst
        return Position(
            DurakState(hands, deck.drop(12), trump, first, 6), first,
        )
    }

    /** A card may open an empty table or match the rank of any card on it. */
    fun canThrow(card: Int, table: List<BoutCard>): Boolean = table.isEmpty() || table.any {
        // The card must match the rank of an attacking card or of a card that beat one.
        rank(it.attack) == rank(card) || (it.defense?.let { d -> rank(d) == rank(card) } == true)
    }

    fun beats(card: Int, attack: Int, trumpSuit: Int): Boolean {
        // Within one suit the higher rank wins, so card 3 (9♣) beats card 1 (7♣).
        if (suit(card) == suit(attack)) return rank(card) > rank(attack)
        return suit(card) == trumpSuit // a trump beats a card of another suit
    }

    override fun move(state: DurakState, actor: Side, move: Move): Position<DurakState>? = when (move.action) {
        "attack" -> attack(state, actor, move.position)
        "defend" -> defend(state, actor, move.position)
        "pass" -> if (actor == state.attacker && state.phase in setOf(BoutPhase.THROW_IN, BoutPhase.TAKING))
            settle(state, taken = state.phase == BoutPhase.TAKING) else null
        "take" -> if (state.phase == BoutPhase.DEFEND && actor != state.attacker)
            Position(state.copy(phase = BoutPhase.TAKING), state.attacker) else null
        else -> null
    }

    private fun attack(s: DurakState, actor: Side, card: Int): Position<DurakState>? {
        // Rejects a card from the defender, an attack while a defense is pending, a card not in
        // hand, a full table, or a card whose rank does not match the table.
        if (actor != s.attacker || s.phase == BoutPhase.DEFEND || card !in s.hands[actor.ordinal]
            || s.table.size >= s.cap || !canThrow(card, s.table)
        ) return null
        val hands = s.hands.replacing(actor, s.hands[actor.ordinal] - card)
        val table = s.table + BoutCard(card)
        val next = s.copy(
            hands = hands, table = table,
            phase = if (s.phase == BoutPhase.TAKING) BoutPhase.TAKING else BoutPhase.DEFEND,
        )
        // While the defender is taking, the bout settles as soon as the table reaches the cap or
        // the attacker runs out of cards.
        if (next.phase == BoutPhase.TAKING && (next.table.size == next.cap || next.hands[actor.ordinal].isEmpty()))
            return settle(next, true)
        // While the defender is taking, the attacker keeps throwing in.
        return Position(next, if (next.phase == BoutPhase.TAKING) actor else actor.other())
    }

    private fun defend(s: DurakState, actor: Side, card: Int): Position<DurakState>? {
        // Defending needs at least one card on the table, and only the newest attacking card can
        // be beaten.
        val top = s.table.lastOrNull() ?: return null
        if (s.phase != BoutPhase.DEFEND || actor == s.attacker || card !in s.hands[actor.ordinal]
            || top.defense != null || !beats(card, top.attack, suit(s.trump))
        ) return null
        val hands = s.hands.replacing(actor, s.hands[actor.ordinal] - card)
        val table = s.table.dropLast(1) + top.copy(defense = card)
        val next = s.copy(hands = hands, table = table, phase = BoutPhase.THROW_IN)
        // A full table or an attacker without cards ends the bout at once.
        return if (next.table.size == next.cap || next.hands[s.attacker.ordinal].isEmpty())
            settle(next, false) else Position(next, s.attacker)
    }

    /** The bout ends with a draw up to six (attacker first) and a turnover. */
    private fun settle(s: DurakState, taken: Boolean): Position<DurakState> {
        // The defender is always the side that is not attacking.
        val defender = s.attacker.other()
        var hands = s.hands
        if (taken) hands = hands.replacing(
            defender, hands[defender.ordinal] + s.table.flatMap { listOfNotNull(it.attack, it.defense) }
        )
        var stock = s.stock
        for (side in listOf(s.attacker, defender)) {
            // After a take a hand can hold more than six cards, so need is clamped: a hand of 8
            // draws 0, and a hand of 3 with 2 cards in the stock draws 2.
            val need = (6 - hands[side.ordinal].size).coerceIn(0, stock.size)
            hands = hands.replacing(side, hands[side.ordinal] + stock.take(need))
            stock = stock.drop(need)
        }
        // After a take the same side attacks again; after a successful defense the defender
        // attacks next.
        val attacker = if (taken) s.attacker else defender
        // The cap follows the size of the defender's hand.
        val next = s.copy(hands = hands, stock = stock, attacker = attacker,
            cap = minOf(6, hands[attacker.other().ordinal].size),
            phase = BoutPhase.ATTACK, table = emptyList())
        // The game can end only once the stock is empty: two empty hands give a draw, and one
        // empty hand is passed together with the closing message.
        if (stock.isEmpty()) {
            val out = Side.entries.filter { hands[it.ordinal].isEmpty() }
            when (out.size) {
                2 -> return Position(next, null, null, "Ничья")
                1 -> return Position(next, null, out.single(), "Все карты сброшены")
            }
        }
        return Position(next, attacker)
    }

    override fun view(state: DurakState, viewer: Side): JsonObject {
        val own = state.hands[viewer.ordinal].sortedBy {
            (if (suit(it) == suit(state.trump)) 36 else 0) + it
        }
        val view = DurakView(
            hand = own,
            rivalCount = state.hands[viewer.other().ordinal].size,
            stockCount = state.stock.size,
            trumpSuit = suit(state.trump),
            exposedTrump = state.trump.takeIf { state.stock.isNotEmpty() },
            attacker = state.attacker,
            cap = state.cap,
            phase = state.phase,
            table = state.table,
        )
        return wireJson.encodeToJsonElement(DurakView.serializer(), view).jsonObject
    }

    /** Checks that a received view is consistent. */
    override fun validateView(position: JsonObject): Boolean = runCatching {
        val v = wireJson.decodeFromJsonElement(DurakView.serializer(), position)
        val visible = v.hand + v.table.flatMap { listOfNotNull(it.attack, it.defense) }
        // At most 24 cards can be in the stock because 12 are dealt, and the exposed trump must
        // have the trump suit and must not also be visible.
        visible.all { it in 0 until 36 } && visible.size == visible.distinct().size &&
            v.rivalCount in 0..36 && v.stockCount in 0..24 &&
            visible.size + v.rivalCount + v.stockCount <= 36 && v.trumpSuit in 0 until 4 &&
            v.cap in 0..6 && v.table.size <= v.cap &&
            if (v.stockCount == 0) v.exposedTrump == null
            else v.exposedTrump != null && v.exposedTrump in 0 until 36 &&
                suit(v.exposedTrump) == v.trumpSuit && v.exposedTrump !in visible
    }.getOrDefault(false)

    /**
     * Returns a copy with the entry at the side's ordinal replaced.
     */
    private fun <T> List<T>.replacing(i: Side, v: T) = toMutableList().apply { set(i.ordinal, v) }
}
