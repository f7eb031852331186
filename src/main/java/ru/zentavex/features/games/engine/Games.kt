/*
 * Maps each game kind to its rules object and checks a record's fields against its phase, passing
 * the JSON position to that kind's rules.
 */
package ru.zentavex.features.games.engine

import ru.zentavex.features.games.battleship.Battleship
import ru.zentavex.features.games.checkers.Checkers
import ru.zentavex.features.games.chess.Chess
import ru.zentavex.features.games.durak.Durak
import ru.zentavex.features.games.tictactoe.TicTacToe

object Games {
    /**
     * The when is exhaustive over GameKind, so a kind without rules will not compile.
     */
    fun rules(kind: GameKind): Rules<*> = when (kind) {
        GameKind.TIC_TAC_TOE -> TicTacToe; GameKind.BATTLESHIP -> Battleship
        GameKind.CHECKERS -> Checkers; GameKind.CHESS -> Chess; GameKind.DURAK -> Durak
    }
    val available = GameKind.entries
    // Checks that the record's fields are consistent with its phase and that the position is valid for its rules.
    fun validateView(game: GameRecord): Boolean {
        val rules = rules(game.kind)
        // These bounds apply in every phase; a null result counts as length 0.
        if (game.revision !in 0..1_000_000 || (game.result?.length ?: 0) > 100) return false
        return when (game.phase) {
            GamePhase.INVITED -> game.revision == 0 && game.turn == null && game.position == null &&
                game.winner == null && game.result == null && game.drawOffer == null
            GamePhase.ACTIVE -> game.revision > 0 && game.turn != null && game.winner == null &&
                game.result == null && game.position?.let(rules::validateView) == true
            // An ended game may omit its position, but one that is present must pass the rules;
            // winner is not checked.
            GamePhase.ENDED -> game.revision > 0 && game.turn == null && game.result != null &&
                game.drawOffer == null && (game.position == null || rules.validateView(game.position))
        }
    }
}
