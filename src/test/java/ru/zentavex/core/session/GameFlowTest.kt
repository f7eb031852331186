/*
 * Drives whole games between the app and a scripted peer phone. The peer injects invites, moves
 * and other commands as frames. The app acts through TravelViewModel or its Compose screen, and
 * each GAME_STATE it sends is read back, acknowledged and decoded. Results are checked both on the
 * wire and in the store's game flow for the peer's session. When the app is FIRST it applies
 * commands itself and broadcasts the states; when it is SECOND it only queues its commands and
 * adopts the states it receives.
 */
package ru.zentavex.core.session

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers
import ru.zentavex.MainActivity
import ru.zentavex.Peer
import ru.zentavex.Phones
import ru.zentavex.await
import ru.zentavex.body
import ru.zentavex.core.database.TravelDatabase
import ru.zentavex.core.protocol.AckPayload
import ru.zentavex.core.protocol.ErrorPayload
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.Profile
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.GameCommand
import ru.zentavex.features.games.engine.GameKind
import ru.zentavex.features.games.engine.GamePhase
import ru.zentavex.features.games.engine.GameRecord
import ru.zentavex.features.games.engine.Games
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side
import ru.zentavex.features.games.tictactoe.TicTacToeState
import ru.zentavex.navigation.TravelViewModel

/** Games through RoomSession and SessionStore, with the other phone played over the shadows. */
@RunWith(AndroidJUnit4::class)
class GameFlowTest {
    /**
     * Order 0 makes this rule the outer one, so the phones are set up before MainActivity launches
     * and torn down after it.
     */
    @get:Rule(order = 0) val phones = Phones()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads phones.session as it stands at that moment.
     */
    private val store get() = phones.session.store
    /**
     * Taken from the activity's ViewModelProvider, so it is the same TravelViewModel instance the
     * screen uses.
     */
    private val model get() = ViewModelProvider(compose.activity)[TravelViewModel::class.java]

    /** The lower profile id plays FIRST, the authority: these ids put the app on [side]. */
    private fun connected(side: Side) = phones.joined(
        Profile(if (side == Side.FIRST) "ffffffff-ffff-ffff-ffff-ffffffffffff" else "00000000-0000-0000-0000-000000000000", "Аня", 3)
    ).also { assertEquals(side, phones.session.state.value.conversation?.side) }

    /**
     * Only the first value the flow emits is taken: the stored game at that moment, or null if
     * there is none.
     */
    private fun game(peer: Peer) = runBlocking { store.game(peer.session).first() }

    /** The next game state the app sends, acknowledged as the other phone does. */
    private fun state(peer: Peer): GameRecord = peer.read(EventType.GAME_STATE).also(peer::ack).let { wireJson.decodeFromJsonElement(it.payload) }

    /**
     * The !! fails the test if the record carries no position; cell 4 is the centre of the 3x3
     * board.
     */
    private fun cells(game: GameRecord) = wireJson.decodeFromJsonElement<TicTacToeState>(game.position!!).cells

    /**
     * The command carries the record's own revision, so passing an outdated record produces a
     * stale command. The returned frame can be written again to replay it.
     */
    private fun command(peer: Peer, type: EventType, game: GameRecord, move: Move? = null) =
        peer.send(type, body(GameCommand(game.id, game.revision, move = move)))

    /** The peer invites to [kind]; the app, FIRST, accepts; the inviter moves first. */
    private fun started(peer: Peer, kind: GameKind): GameRecord {
        // Revision 0 with only the kind: an invite follows no earlier state.
        peer.send(EventType.GAME_INVITE, body(GameCommand(GAME, 0, kind)))
        // The first state read is the invite as the app stored it; accepting it makes the app, as
        // authority, start the game and send a second state.
        model.play(EventType.GAME_ACCEPT, state(peer))
        return state(peer).also { assertEquals(Side.SECOND, it.turn) }
    }

    private fun pastGames(peer: Peer): List<String> {
        // The store keeps its database in a private field named database, read by reflection so
        // the archive table can be queried directly.
        val database = ReflectionHelpers.getField<TravelDatabase>(store, "database")
        val rows = database.openHelper.readableDatabase.query("select gameId from past_games where session = ?", arrayOf(peer.session))
        // Reads rows until moveToNext returns false; use closes the cursor even if reading throws.
        return rows.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
    }

    @Test fun inviteAcceptMoveAndEndRunThroughTheSession() {
        val peer = connected(Side.FIRST)
        // The app invites, so it is the inviter and holds the first turn once the game is
        // accepted.
        model.invite(GameKind.TIC_TAC_TOE)
        val invited = state(peer)
        assertEquals(GamePhase.INVITED to Side.FIRST, invited.phase to invited.inviter)
        command(peer, EventType.GAME_ACCEPT, invited)
        val active = state(peer)
        assertEquals(GamePhase.ACTIVE to Side.FIRST, active.phase to active.turn)

        // The game is read again so the move carries the revision the app currently holds.
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("mark", 4))
        val moved = state(peer)
        // The centre cell now holds FIRST's mark, and the turn has passed to SECOND.
        assertEquals(Side.FIRST to Side.SECOND, cells(moved)[4] to moved.turn)

        // Ending a running game forfeits it: the other side wins, on both phones.
        model.play(EventType.GAME_END, game(peer)!!)
        val ended = state(peer)
        assertEquals(Triple(GamePhase.ENDED, Side.SECOND, "Соперник выиграл по выходу"), Triple(ended.phase, ended.winner, ended.result))
        // The stored record equals the one sent, so the app's own copy ended the same way.
        assertEquals(ended, game(peer))
    }

    @Test fun rematchStartsANewGameAndArchivesTheEndedOne() {
        val peer = connected(Side.FIRST)
        val active = started(peer, GameKind.TIC_TAC_TOE)
        // The peer ends a running game, which forfeits it, so the app (FIRST) wins.
        command(peer, EventType.GAME_END, active)
        val ended = state(peer)
        assertEquals(Side.FIRST, ended.winner)

        // The rematch is sent on the ended record. The peer that asks becomes the inviter of a
        // fresh game with a new id.
        command(peer, EventType.GAME_REMATCH, ended)
        val again = state(peer)
        assertEquals(Triple(GamePhase.INVITED, Side.SECOND, GameKind.TIC_TAC_TOE), Triple(again.phase, again.inviter, again.kind))
        assertTrue(again.id != ended.id)
        assertEquals(again, game(peer))
        // Only the ended game is archived in past_games under this session.
        assertEquals(listOf(ended.id), pastGames(peer))
    }

    @Test fun staleReplayedOrOutOfTurnCommandsChangeNothing() {
        val peer = connected(Side.FIRST)
        val active = started(peer, GameKind.TIC_TAC_TOE)
        // The frame is kept so it can be written again unchanged.
        val move = command(peer, EventType.GAME_MOVE, active, Move("mark", 0))
        val moved = state(peer)
        // The one error text the app sends for every refused command below.
        val refused = body(ErrorPayload("Действие недоступно в текущей партии"))

        // The same frame again is acknowledged and skipped; a move on the other side's turn is refused.
        peer.write(move)
        // await polls until an ACK arrives for the replayed frame's id.
        await { peer.read(EventType.ACK).payload == body(AckPayload(move.id)) }
        // After moved the turn is FIRST's, so this move by SECOND is out of turn.
        command(peer, EventType.GAME_MOVE, moved, Move("mark", 1))
        assertEquals(refused, peer.read(EventType.ERROR).payload)
        assertEquals(moved, game(peer))

        // Once the app has answered, a command under the older revision is refused too.
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("mark", 4))
        val answered = state(peer)
        // After the app's answer, moved is one revision behind answered.
        command(peer, EventType.GAME_MOVE, moved, Move("mark", 1))
        assertEquals(refused, peer.read(EventType.ERROR).payload)
        assertEquals(answered, game(peer))
        // No further state went out.
        peer.send(EventType.PING)
        peer.read(EventType.PONG)
        assertTrue(runBlocking { store.pending(peer.session) }.isEmpty())
    }

    @Test fun drawIsOfferedOnOnesTurnThenDeclinedOrAccepted() {
        val peer = connected(Side.FIRST)
        // In checkers too the peer invited and so moves first.
        val active = started(peer, GameKind.CHECKERS)

        // Not the app's turn: its offer is refused.
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("drawOffer"))
        // The refusal reaches the user as a model notice, not as a frame.
        await { model.notice.value != null }
        // The stored game is projected to SECOND's view, the form in which the peer received
        // active; equality shows the refused offer changed nothing.
        assertEquals(active, game(peer)?.let { Games.rules(it.kind).project(it, Side.SECOND) })

        command(peer, EventType.GAME_MOVE, active, Move("drawOffer"))
        // drawOffer names the side that made the offer.
        assertEquals(Side.SECOND, state(peer).drawOffer)
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("drawDecline"))
        val declined = state(peer)
        // Declining clears the offer but does not pass the turn, so SECOND may move or offer
        // again.
        assertEquals(null to Side.SECOND, declined.drawOffer to declined.turn)

        command(peer, EventType.GAME_MOVE, declined, Move("drawOffer"))
        state(peer)
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("drawAccept"))
        val drawn = state(peer)
        // Accepting ends the game with no winner.
        assertEquals(Triple(GamePhase.ENDED, null, "Ничья по соглашению"), Triple(drawn.phase, drawn.winner, drawn.result))
    }

    @Test fun asSecondTheAppQueuesItsCommandsAndTakesTheAuthoritysStates() {
        val peer = connected(Side.SECOND)
        val rules = Games.rules(GameKind.TIC_TAC_TOE)
        val invited = GameRecord(GAME, GameKind.TIC_TAC_TOE, GamePhase.INVITED, Side.FIRST)
        peer.send(EventType.GAME_STATE, body(invited))
        peer.read(EventType.ACK)
        assertEquals(invited, game(peer))

        // The accept is queued and sent, not applied here.
        model.play(EventType.GAME_ACCEPT, invited)
        val accept = peer.read(EventType.GAME_ACCEPT)
        // The accept carries the invite's revision 0 and neither kind nor move.
        assertEquals(body(GameCommand(GAME, 0)), accept.payload)
        // The accept stays pending until the peer acknowledges it.
        assertEquals(listOf(accept.id), runBlocking { store.pending(peer.session) }.map { it.id })
        assertEquals(invited, game(peer))
        peer.ack(accept)
        await { runBlocking { store.pending(peer.session) }.isEmpty() }

        // The test plays the authority with the same rules and projects each state for SECOND, as
        // the app would receive it.
        val active = rules.begin(invited)
        val first = peer.send(EventType.GAME_STATE, body(rules.project(active, Side.SECOND)))
        peer.read(EventType.ACK)
        // begin moved the game to revision 1.
        assertEquals(GamePhase.ACTIVE to 1, game(peer)!!.phase to game(peer)!!.revision)
        // apply returns null for a refused move; FIRST marking cell 0 gives revision 2.
        val moved = rules.apply(active, Side.FIRST, Move("mark", 0))!!
        peer.send(EventType.GAME_STATE, body(rules.project(moved, Side.SECOND)))
        peer.read(EventType.ACK)
        // An older state, new or replayed, is acknowledged and ignored.
        peer.send(EventType.GAME_STATE, body(invited))
        peer.read(EventType.ACK)
        peer.write(first)
        peer.read(EventType.ACK)
        assertEquals(moved, game(peer))

        model.play(EventType.GAME_MOVE, moved, Move("mark", 4))
        // The app's move goes out under revision 2, while the stored game stays at moved until the
        // authority answers.
        assertEquals(body(GameCommand(GAME, 2, move = Move("mark", 4))), peer.read(EventType.GAME_MOVE).payload)
        assertEquals(moved, game(peer))
    }

    @Test fun playerAcceptsAnInviteAndMarksACellOnTheMatchPage() {
        val peer = connected(Side.FIRST)
        peer.send(EventType.GAME_INVITE, body(GameCommand(GAME, 0, GameKind.TIC_TAC_TOE)))
        // This read consumes the broadcast of the stored invite.
        state(peer)
        // Opens the game page and then the waiting invite.
        compose.onNodeWithText("Игра").performClick()
        compose.onNodeWithText("Приглашение ждёт ответа").performClick()
        compose.onNodeWithText("Собеседник предлагает сыграть").assertExists()
        compose.onNodeWithText("Принять").performClick()
        val active = state(peer)

        command(peer, EventType.GAME_MOVE, active, Move("mark", 0))
        state(peer)
        // Allows up to 5 seconds for the screen to show the turn once the peer's move has arrived
        // through the session.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ваш ход").fetchSemanticsNodes().isNotEmpty() }
        // Row 2, column 2 is the centre cell, index 4.
        compose.onNodeWithContentDescription("Строка 2, столбец 2 пусто").performClick()
        val moved = state(peer)
        assertEquals(Side.FIRST to Side.SECOND, cells(moved)[4] to moved.turn)

        // Ending asks first; then the win goes to the other side.
        compose.onNodeWithText("Завершить партию").performScrollTo().performClick()
        // The confirmation step; only after it does the game end.
        compose.onNodeWithText("Завершить").performClick()
        assertEquals(Side.SECOND, state(peer).winner)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Победил собеседник").fetchSemanticsNodes().isNotEmpty() }
        // An ended game holds no turn.
        assertNull(game(peer)?.turn)
    }

    private companion object {
        const val GAME = "6f9619ff-8b86-d011-b42d-00c04fc964ff"
    }
}
