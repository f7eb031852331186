/*
 * Implements the rules of a two-player battleship game on a 10x10 board whose cells are numbered
 * 0..99 as row*10+column. During setup each side shuffles, clears, places or removes ships in ten
 * fixed slots, then declares ready. Once both sides are ready, the only accepted move is a shot at
 * the rival fleet. Ships may never overlap or touch, even diagonally, and view renders one side's
 * perspective while hiding the rival's unshot ships.
 */
package ru.zentavex.features.games.battleship

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlin.random.Random
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Position
import ru.zentavex.features.games.engine.Rules
import ru.zentavex.features.games.engine.Side

object Battleship : Rules<SeaState>(SeaState.serializer()) {
    /**
     * Slot lengths, where the index is the slot number used by placement and by move.position
     * during setup.
     */
    internal val lengths = listOf(4, 3, 3, 2, 2, 2, 1, 1, 1, 1)

    /**
     * Maps each length 1..4 to every straight run that fits on the board; for example, length 3
     * from cell 8 has no horizontal run (8+3 > 10) but a vertical run 8, 18, 28. Length 1 is
     * listed only horizontally so single cells appear once.
     */
    private val placements = (1..4).associateWith { length ->
        (0..99).flatMap { start ->
            buildList {
                if (start % 10 + length <= 10) add((0 until length).map { start + it })
                if (length > 1 && start / 10 + length <= 10) add((0 until length).map { start + it * 10 })
            }
        }
    }

    internal fun fleet(random: Random = Random.Default): Fleet {
        // Перебор с возвратом: корабли ставятся по очереди так, чтобы не касаться уже поставленных.
        fun place(index: Int, occupied: Set<Int>): List<List<Int>>? {
            if (index == lengths.size) return emptyList()
            for (ship in placements.getValue(lengths[index]).shuffled(random)) {
                // touches is also true for equal cells, so this rejects overlaps as well as
                // neighbours.
                if (ship.any { cell -> occupied.any { touches(it, cell) } }) continue
                place(index + 1, occupied + ship)?.let { return listOf(ship) + it }
            }
            return null
        }
        // The search tries every combination before returning null, so this throws only if no
        // legal fleet exists at all.
        val ships = checkNotNull(place(0, emptySet()))
        return Fleet(ships)
    }

    /**
     * True for the same cell or any of its eight neighbours; for example, 23 and 34 differ by one
     * row and one column, so they touch.
     */
    private fun touches(a: Int, b: Int) =
        kotlin.math.abs(a / 10 - b / 10) <= 1 && kotlin.math.abs(a % 10 - b % 10) <= 1

    override fun start(first: Side) = Position(SeaState(listOf(fleet(), fleet()), first), first)

    override fun move(state: SeaState, actor: Side, move: Move): Position<SeaState>? {
        // Setup phase: a side that is already ready can do nothing until the other side is ready
        // too.
        if (state.ready.size < 2) {
            if (actor in state.ready) return null
            return when (move.action) {
                "shuffle" -> Position(state.copy(fleets = state.fleets.replacing(actor, fleet())), actor)
                "clearFleet" -> replaceFleet(state, actor, Fleet(List(lengths.size) { emptyList() }))
                "ready" -> {
                    // Every slot must hold a ship before the side can declare ready.
                    if (state.fleets[actor.ordinal].ships.any(List<Int>::isEmpty)) return null
                    val ready = state.ready + actor
                    // Once both sides are ready, the side in state.first moves first; otherwise
                    // the turn passes so the other side can finish setup.
                    Position(state.copy(ready = ready), if (ready.size == 2) state.first else actor.other())
                }
                "placeShip", "removeShip" -> {
                    val fleet = state.fleets[actor.ordinal]
                    // Here position is a slot index, not a cell; target is the ship's start cell.
                    if (move.position !in fleet.ships.indices) return null
                    val ship = if (move.action == "removeShip") {
                        emptyList()
                    } else {
                        placement(fleet.ships, move.position, move.target, move.choice == "vertical")
                            ?: return null
                    }
                    replaceFleet(state, actor, Fleet(fleet.ships.toMutableList().also { it[move.position] = ship }))
                }
                else -> null
            }
        }
        // Battle phase: position is now a board cell.
        if (move.action != "shot" || move.position !in 0..99) return null
        val enemy = state.fleets[actor.other().ordinal]
        // Repeated shots are rejected, including shots at perimeter cells that were marked
        // automatically.
        if (move.position in enemy.shots) return null
        val hit = enemy.ships.firstOrNull { move.position in it }
        var shots = enemy.shots + move.position
        // Потопленный корабль сразу закрывается периметром: соседние клетки помечаются как обстрелянные.
        if (hit != null && hit.all(shots::contains))
            // For example, sinking a one-cell ship at 0 adds 0, 1, 10 and 11 to the shots.
            shots += (0..99).filter { cell -> hit.any { touches(it, cell) } }
        val attacked = state.copy(fleets = state.fleets.replacing(actor.other(), enemy.copy(shots = shots)))
        return when {
            enemy.ships.all { ship -> ship.all(shots::contains) } ->
                Position(attacked, null, actor, "Флот соперника потоплен")
            // ход остаётся у атакующего только при попадании
            hit == null -> Position(attacked, actor.other())
            else -> Position(attacked, actor)
        }
    }

    override fun view(state: SeaState, viewer: Side): JsonObject {
        val own = state.fleets[viewer.ordinal]
        val rival = state.fleets[viewer.other().ordinal]
        return wireJson.encodeToJsonElement(
            SeaView(
                own = reveal(own, own = true),
                rival = reveal(rival, own = false),
                setup = state.ready.size < 2,
                ownRemaining = remaining(own),
                rivalRemaining = if (state.ready.size < 2) 10 else remaining(rival),
                ownShips = if (state.ready.size < 2) own.ships else emptyList(),
            ),
        ).jsonObject
    }

    override fun validateView(position: JsonObject) =
        runCatching {
            val view = wireJson.decodeFromJsonElement(SeaView.serializer(), position)
            view.own.size == 100 && view.rival.size == 100 &&
                SeaCell.SHIP !in view.rival && view.ownRemaining in 0..10 &&
                view.rivalRemaining in 0..10 &&
                (view.ownShips.isEmpty() || (view.setup && validFleet(view.ownShips)))
        }.getOrDefault(false)

    internal fun placement(ships: List<List<Int>>, slot: Int, start: Int, vertical: Boolean): List<Int>? {
        // Cells from the other slots count as occupied, but this slot's own cells do not, so a
        // ship can be moved onto its old area.
        if (slot !in lengths.indices || ships.size != lengths.size || start !in 0..99) return null
        val length = lengths[slot]
        // For example, slot 0 (length 4) placed horizontally at 7 gives 7+4 = 11 > 10, so the
        // result is null.
        if ((if (vertical) start / 10 else start % 10) + length > 10) return null
        val ship = (0 until length).map { start + it * if (vertical) 10 else 1 }
        val occupied = ships.filterIndexed { index, _ -> index != slot }.flatten()
        return ship.takeIf { cells -> cells.none { cell -> occupied.any { touches(it, cell) } } }
    }

    private fun validFleet(ships: List<List<Int>>) =
        ships.size == lengths.size && ships.indices.all { slot ->
            val ship = ships[slot]
            // Rebuilds each ship from its first cell, inferring vertical from the second cell; it
            // must match exactly, so the cells must form an ascending straight run of the slot's
            // length.
            ship.isEmpty() || placement(
                ships,
                slot,
                ship.first(),
                ship.getOrNull(1) == ship.first() + 10,
            ) == ship
        }

    private fun replaceFleet(state: SeaState, actor: Side, fleet: Fleet) =
        Position(state.copy(fleets = state.fleets.replacing(actor, fleet)), actor)

    private fun remaining(fleet: Fleet) =
        fleet.ships.count { ship -> ship.any { it !in fleet.shots } }

    private fun reveal(fleet: Fleet, own: Boolean) = List(100) { cell ->
        val ship = fleet.ships.firstOrNull { cell in it }
        when {
            cell !in fleet.shots -> if (own && ship != null) SeaCell.SHIP else SeaCell.WATER
            ship == null -> SeaCell.MISS
            ship.all(fleet.shots::contains) -> SeaCell.SUNK
            else -> SeaCell.HIT
        }
    }

    /**
     * Side ordinal indexes the two-element per-side lists.
     */
    private fun <T> List<T>.replacing(side: Side, value: T) =
        toMutableList().also { it[side.ordinal] = value }
}
