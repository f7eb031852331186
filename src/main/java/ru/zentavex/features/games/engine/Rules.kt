/*
 * Drives a game stored in a GameRecord: subclasses define start, move and view over a serializable
 * state, and this class decodes the record's JSON position, runs them, and writes results back
 * through update, which bumps revision and ends the game once a result is set. Checkers and chess
 * draw offers are handled before the turn check.
 */
package ru.zentavex.features.games.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import ru.zentavex.core.protocol.wireJson

abstract class Rules<S>(private val serializer: KSerializer<S>) {
    protected abstract fun start(first: Side): Position<S>
    protected abstract fun move(state: S, actor: Side, move: Move): Position<S>?
    protected open fun view(state: S, viewer: Side): JsonObject = encode(state)
    /**
     * Accepts any JSON object that decodes to the state type; subclasses may tighten this.
     */
    open fun validateView(position: JsonObject): Boolean = runCatching { decode(position) }.isSuccess

    protected fun encode(state: S) = wireJson.encodeToJsonElement(serializer, state) as JsonObject
    private fun decode(position: JsonObject) = wireJson.decodeFromJsonElement(serializer, position)

    fun begin(game: GameRecord) = update(game, start(game.inviter))

    fun apply(game: GameRecord, actor: Side, move: Move): GameRecord? {
        if (game.phase != GamePhase.ACTIVE || !move.valid()) return null
        // Draw actions that don't match the current offer state fall through to a regular move
        if (game.kind == GameKind.CHECKERS || game.kind == GameKind.CHESS) when (move.action) {
            "drawOffer" -> if (game.drawOffer == null && game.turn == actor) return game.copy(revision = game.revision + 1, drawOffer = actor)
            "drawAccept" -> if (game.drawOffer == actor.other()) return game.copy(phase = GamePhase.ENDED, revision = game.revision + 1, turn = null, drawOffer = null, result = "Ничья по соглашению")
            "drawDecline" -> if (game.drawOffer == actor.other()) return game.copy(revision = game.revision + 1, drawOffer = null)
        }
        // This comes after draw handling so the side not to move can still accept or decline an
        // offer.
        if (game.turn != actor) return null
        val state = decode(game.position ?: return null)
        // A null from move marks an illegal move, so the record is left unchanged and null is
        // returned.
        val next = move(state, actor, move) ?: return null
        // An offer survives only the offering side's own move that doesn't end the game
        val offer = game.drawOffer.takeIf { it == actor && next.result == null }
        return update(game, next).copy(drawOffer = offer)
    }

    fun project(game: GameRecord, viewer: Side): GameRecord {
        val position = game.position ?: return game
        // view may hide parts of the state from this viewer; only the returned copy changes.
        return game.copy(position = view(decode(position), viewer))
    }

    private fun update(game: GameRecord, next: Position<S>) = game.copy(
        phase = if (next.result == null) GamePhase.ACTIVE else GamePhase.ENDED, revision = game.revision + 1,
        turn = next.turn, position = encode(next.state), winner = next.winner, result = next.result)
}
