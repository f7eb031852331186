package ru.zentavex.features.games.checkers

import kotlinx.serialization.json.JsonObject
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Position
import ru.zentavex.features.games.engine.Rules
import ru.zentavex.features.games.engine.Side

/**
 * Русские шашки: доска 8×8, фигуры стоят только на тёмных клетках.
 *
 * Взятие обязательно, серия взятий продолжается той же фигурой, побитые
 * фигуры снимаются с доски после окончания серии. Дамка ходит и бьёт на любое
 * расстояние по диагонали.
 */
object Checkers : Rules<DraughtsState>(DraughtsState.serializer()) {

    override fun start(first: Side): Position<DraughtsState> {
        // Rows 0–2 hold black and rows 5–7 white, 12 pieces each. White advances toward row 0.
        val board = buildString(64) {
            for (row in 0..7) {
                for (column in 0..7) {
                    append(
                        when {
                            (row + column) % 2 == 0 -> '.'
                            row < 3 -> 'b'
                            row > 4 -> 'w'
                            else -> '.'
                        },
                    )
                }
            }
        }
        return Position(
            DraughtsState(
                board = board,
                white = first,
                history = listOf(key(board, first)),
            ),
            first,
        )
    }

    fun legal(state: DraughtsState, actor: Side): List<DraughtsStep> {
        val white = actor == state.white
        // During a series only the piece that just captured may move, and only by capturing.
        state.forcedFrom?.let { return captures(state, it) }

        val pieces = state.board.indices.filter { owns(state.board[it], white) }
        val taking = pieces.flatMap { captures(state, it) }
        // Взятие обязательно: простые ходы доступны, только если бить нечем.
        return taking.ifEmpty { pieces.flatMap { slides(state.board, it) } }
    }

    override fun move(
        state: DraughtsState,
        actor: Side,
        move: Move,
    ): Position<DraughtsState>? {
        if (move.action != "slide") return null
        val step = legal(state, actor).firstOrNull {
            it.from == move.position && it.to == move.target
        } ?: return null

        val piece = when {
            // White promotes on row 0 and black on row 7, the far row for each.
            state.board[step.from] == 'w' && step.to / 8 == 0 -> 'W'
            state.board[step.from] == 'b' && step.to / 8 == 7 -> 'B'
            else -> state.board[step.from]
        }
        val transformed = piece != state.board[step.from]
        val board = state.board.toCharArray()
        board[step.from] = '.'
        board[step.to] = piece

        // Victims add up across one series. A plain move starts from an empty set.
        val captured = step.victim?.let { state.captured + it } ?: emptySet()
        val inProgress = state.copy(
            board = String(board),
            forcedFrom = step.to,
            captured = captured,
        )
        // Превращение не прерывает серию — дамка продолжает рубить этим же ходом.
        if (step.victim != null && captures(inProgress, step.to, onward = false).isNotEmpty()) {
            // The turn stays with the same side and counters and history stay unchanged until the
            // series ends. Taken pieces remain on the board, so they still block rays, and the
            // `captured` check stops them being jumped twice.
            return Position(inProgress, actor)
        }

        // Pieces come off only now, after the series is over. Removing them earlier would open
        // rays that must stay blocked during the series.
        captured.forEach { board[it] = '.' }
        val opponent = actor.other()
        val after = String(board)
        val taking = step.victim != null
        // Ходы дамками без взятий подряд.
        val kingPlies = if (!taking && state.board[step.from].isUpperCase()) state.kingPlies + 1 else 0
        // Ходы без взятий и превращений подряд.
        val balancePlies = when {
            taking || transformed -> 0
            else -> state.balancePlies + 1
        }
        // Ходы подряд в окончании «одинокая дамка против нескольких фигур».
        val shortEndPlies = when {
            !shortEnding(after) -> 0
            // Grows only while the ending holds both before and after the move. Entering the
            // ending starts again from 0.
            !taking && !transformed && shortEnding(state.board) -> state.shortEndPlies + 1
            else -> 0
        }
        // Взятие, превращение или ход простой шашкой делают прежние позиции
        // неповторимыми, поэтому история повторений начинается заново.
        val history = when {
            taking || transformed || state.board[step.from].isLowerCase() ->
                emptyList()
            else -> state.history
        } + key(after, opponent)
        val updated = DraughtsState(
            board = after,
            white = state.white,
            kingPlies = kingPlies,
            balancePlies = balancePlies,
            shortEndPlies = shortEndPlies,
            history = history,
        )
        val reply = legal(updated, opponent)
        if (reply.isEmpty()) {
            // A side left without legal moves loses, and the win goes to `actor`.
            return Position(updated, null, actor, "У соперника нет допустимых ходов")
        }
        // The list already holds the new key, so three equal keys mean the third occurrence.
        if (history.count { it == history.last() } >= 3) {
            return Position(updated, null, result = "Троекратное повторение")
        }
        val pieces = after.count { it != '.' }
        val kings = 'W' in after && 'B' in after
        // При дамках у обеих сторон допустимое число ходов без взятий и
        // превращений зависит от количества фигур на доске.
        if (kingPlies >= 30 ||
            kings && (pieces in 4..5 && balancePlies >= 60 || pieces in 6..7 && balancePlies >= 120)
        ) {
            return Position(updated, null, result = "Ничья по числу ходов")
        }
        // The draw is not declared while the opponent still has a capture.
        if (shortEndPlies >= 10 && reply.none { it.victim != null }) {
            return Position(updated, null, result = "Ничья в окончании")
        }
        return Position(updated, opponent)
    }

    /**
     * Проверяет, что присланная позиция корректна: размер и раскраска доски,
     * состояние серии взятий, история повторений и счётчики ходов.
     */
    override fun validateView(position: JsonObject): Boolean = runCatching {
        val state = wireJson.decodeFromJsonElement(DraughtsState.serializer(), position)
        // Фигуры допустимы только на тёмных клетках.
        val dark = state.board.length == 64 && state.board.indices.all {
            state.board[it] == '.' || (state.board[it] in "wbWB" && (it / 8 + it % 8) % 2 == 1)
        }
        // A series needs a piece on `forcedFrom`. Outside a series no captured squares may be
        // listed.
        val series = state.forcedFrom?.let {
            it in 0..63 && state.board[it] != '.'
        } ?: state.captured.isEmpty()
        val victims = state.captured.all {
            // Victims of an unfinished series are still on the board.
            it in 0..63 && state.board[it] != '.' && it != state.forcedFrom
        }
        // A key is 64 board characters plus one ordinal digit, so 65.
        dark && series && victims &&
            state.history.size <= 121 && state.history.all { it.length <= 65 } &&
            state.kingPlies in 0..30 && state.balancePlies >= 0 &&
            state.shortEndPlies >= 0
    }.getOrDefault(false)

    /**
     * With onward false a king's landings are not narrowed to those where its series goes on; that
     * narrowing never empties the list, so callers that only ask whether a capture exists skip it.
     */
    private fun captures(state: DraughtsState, from: Int, onward: Boolean = true): List<DraughtsStep> {
        val piece = state.board[from]
        if (piece == '.') return emptyList()
        return diagonals.flatMap { (dy, dx) ->
            val ray = ray(from, dy, dx)
            // Простая шашка бьёт только соседнюю фигуру, дамка — первую на луче.
            val start = if (piece.isUpperCase()) {
                // With no piece on the ray this gives -1, so `getOrNull` returns null and the
                // direction yields nothing.
                ray.indexOfFirst { state.board[it] != '.' }
            } else {
                // A man checks only the adjacent square. An empty square or an own piece there is
                // rejected below.
                0
            }
            val victim = ray.getOrNull(start)
            if (victim == null || state.board[victim]
                    .let { it == '.' || it.lowercaseChar() == piece.lowercaseChar() } || victim in state.captured
            ) {
                return@flatMap emptyList()
            }
            val landings = ray.drop(start + 1).takeWhile { state.board[it] == '.' }
            // Простая шашка встаёт сразу за побитой, дамка — на любую свободную клетку за ней, а если
            // с каких-то из них взятие продолжается, то только на такую.
            val stops = if (!piece.isUpperCase()) landings.take(1) else if (!onward) landings else landings.filter { land ->
                val board = state.board.toCharArray().also { it[from] = '.'; it[land] = piece }
                captures(state.copy(board = String(board), captured = state.captured + victim), land, onward = false).isNotEmpty()
            }.ifEmpty { landings }
            stops.map { DraughtsStep(from, it, victim) }
        }
    }

    private fun slides(board: String, from: Int): List<DraughtsStep> {
        val piece = board[from]
        val direction = when {
            piece.isUpperCase() -> diagonals
            else -> diagonals.filter { (dy, _) -> if (piece == 'w') dy == -1 else dy == 1 }
        }
        return direction.flatMap { (dy, dx) ->
            val ray = ray(from, dy, dx).takeWhile { board[it] == '.' }
            (if (piece.isUpperCase()) ray else ray.take(1)).map { DraughtsStep(from, it) }
        }
    }

    private fun ray(from: Int, dy: Int, dx: Int): List<Int> = buildList {
        // The ray leaves out `from`. For example, from 9 (row 1, column 1) with (-1, -1) it gives
        // [0].
        var y = from / width + dy
        var x = from % width + dx
        while (y in 0 until width && x in 0 until width) {
            add(y * width + x)
            y += dy
            x += dx
        }
    }

    private fun owns(piece: Char, white: Boolean): Boolean = when {
        white -> piece == 'w' || piece == 'W'
        else -> piece == 'b' || piece == 'B'
    }

    /**
     * Одинокая дамка одной стороны против одной-двух фигур соперника, среди
     * которых есть дамка, или против трёх, если одинокая дамка стоит на
     * большой дороге.
     */
    private fun shortEnding(board: String): Boolean = listOf('W', 'B').any { king ->
        val side = board.withIndex().filter { it.value.uppercaseChar() == king }
        // Counts only when this side has exactly one piece and that piece is a king.
        val drive = side.singleOrNull()?.takeIf { it.value == king } ?: return@any false
        val enemies = board.filter { it != '.' && it.uppercaseChar() != king }
        if (enemies.none { it.isUpperCase() }) return@any false
        // Row plus column equal to 7, e.g. index 7 (row 0, column 7) or 56 (row 7, column 0).
        enemies.length in 1..2 ||
            enemies.length == 3 && drive.index / width + drive.index % width == 7
    }

    /**
     * Ключ позиции для учёта повторений: доска и сторона, которой ходить.
     */
    private fun key(board: String, turn: Side): String = "$board${turn.ordinal}"

    private const val width = 8

    private val diagonals = listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1)
}
