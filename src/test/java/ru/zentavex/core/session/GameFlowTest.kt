package ru.zentavex.core.session

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.Assert.assertEquals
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
import ru.zentavex.core.protocol.Envelope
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
import ru.zentavex.navigation.TravelViewModel

@RunWith(AndroidJUnit4::class)
class GameFlowTest {
    @get:Rule val phones = Phones()
    private val store get() = phones.session.store

    private fun model(): TravelViewModel {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var model: TravelViewModel? = null
        scenario.onActivity { model = ViewModelProvider(it)[TravelViewModel::class.java] }
        return model!!
    }
    private fun game(peer: Peer) = runBlocking { store.game(peer.session).first() }
    private fun state(peer: Peer): GameRecord { val f = peer.read(EventType.GAME_STATE); peer.ack(f); return wireJson.decodeFromJsonElement(f.payload) }
    private fun past(peer: Peer): List<String> {
        val db = ReflectionHelpers.getField<TravelDatabase>(store, "database")
        val c = db.openHelper.readableDatabase.query("select gameId from past_games where session=?", arrayOf(peer.session))
        return generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }
    private fun p(id: String) = Profile(id, "Аня", 3)

    @Test fun firstScratch() {
        val peer = phones.joined(p("ffffffff-ffff-ffff-ffff-ffffffffffff"))
        println("SIDE " + phones.session.state.value.conversation?.side)
        val model = model()
        model.invite(GameKind.TIC_TAC_TOE)
        var s = state(peer); println("S1 $s")
        println("APP " + game(peer))
        val acc = peer.send(EventType.GAME_ACCEPT, body(GameCommand(s.id, 0)))
        s = state(peer); println("S2 $s")
        // out of turn
        peer.send(EventType.GAME_MOVE, body(GameCommand(s.id, s.revision, move = Move("mark", 0))))
        println("ERR " + peer.read(EventType.ERROR).payload)
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("mark", 4))
        s = state(peer); println("S3 $s")
        val mv = peer.send(EventType.GAME_MOVE, body(GameCommand(s.id, s.revision, move = Move("mark", 0))))
        s = state(peer); println("S4 $s")
        peer.write(mv)
        peer.send(EventType.PING); peer.read(EventType.PONG)
        println("AFTER REPLAY " + game(peer))
        peer.send(EventType.GAME_MOVE, body(GameCommand(s.id, s.revision - 1, move = Move("mark", 1))))
        println("ERR2 " + peer.read(EventType.ERROR).payload)
        peer.send(EventType.GAME_END, body(GameCommand(s.id, s.revision)))
        s = state(peer); println("S5 $s")
        println("APP " + game(peer))
        model.play(EventType.GAME_REMATCH, game(peer)!!)
        s = state(peer); println("S6 $s")
        println("PAST " + past(peer))
        println("NOTICE " + model.notice.value)
    }

    @Test fun secondScratch() {
        val peer = phones.joined(p("00000000-0000-0000-0000-000000000000"))
        println("SIDE " + phones.session.state.value.conversation?.side)
        val model = model()
        val invited = GameRecord("6f9619ff-8b86-d011-b42d-00c04fc964ff", GameKind.CHESS, GamePhase.INVITED, Side.FIRST)
        peer.send(EventType.GAME_STATE, body(invited)); peer.read(EventType.ACK)
        println("APP " + game(peer))
        model.play(EventType.GAME_ACCEPT, game(peer)!!)
        val cmd = peer.read(EventType.GAME_ACCEPT); peer.ack(cmd); println("CMD $cmd")
        val active = Games.rules(GameKind.CHESS).begin(invited)
        peer.send(EventType.GAME_STATE, body(Games.rules(GameKind.CHESS).project(active, Side.SECOND))); peer.read(EventType.ACK)
        println("APP " + game(peer))
        val offered = Games.rules(GameKind.CHESS).apply(active, Side.FIRST, Move("drawOffer"))!!
        peer.send(EventType.GAME_STATE, body(offered)); peer.read(EventType.ACK)
        println("APP " + game(peer)?.drawOffer)
        model.play(EventType.GAME_MOVE, game(peer)!!, Move("drawDecline"))
        println("CMD " + peer.read(EventType.GAME_MOVE))
        println("NOTICE " + model.notice.value)
    }
}
