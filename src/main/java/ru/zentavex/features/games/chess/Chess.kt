package ru.zentavex.features.games.chess

import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import ru.zentavex.core.protocol.wireJson
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Position
import ru.zentavex.features.games.engine.Rules
import ru.zentavex.features.games.engine.Side

/**
 * Board index = row * 8 + file, with row 0 at the top (black's back rank) and row 7 at the bottom
 * (white's back rank).
 */
object Chess : Rules<ChessState>(ChessState.serializer()) {

  // Доска — 64 клетки построчно сверху вниз: заглавные (нижние ряды) — белые,
  // строчные (верхние ряды) — чёрные.
  private const val INITIAL = "rnbqkbnrpppppppp................................PPPPPPPPRNBQKBNR"
  private val promotions = "QRBN"

  override fun start(first: Side): Position<ChessState> {
    // Сторона first ходит первой и играет белыми.
    val state = ChessState(INITIAL, first, first)
    // The history starts with the key of the initial position, so that position counts toward
    // repetition.
    return Position(state.copy(history = listOf(key(state))), first)
  }

  override fun move(state: ChessState, actor: Side, move: Move): Position<ChessState>? {
    if (actor != state.next || move.action !in setOf("slide", "claim")) return null
    // A claim with no move has position and target set to -1 and an empty choice.
    if (move.action == "claim" && move.position == -1 && move.target == -1 && move.choice.isEmpty()) {
      // Claim: ничья по правилам, не «победа по правилам».
      return drawReason(state)?.let { Position(state, null, result = it) }
    }
    if (move.choice.length > 1) return null
    val step = ChessStep(move.position, move.target, move.choice.singleOrNull())
    if (!legalStep(state, step)) return null
    val s = advance(state, step)
    // Заявка ничьей вместе с ходом: проверяется позиция после хода.
    if (move.action == "claim") {
      // A claim combined with a move ends the game only if the position after the move allows a
      // draw claim.
      return drawReason(s)?.let { Position(s, null, result = it) }
    }
    val check = inCheck(s.board, s.next == s.white)
    if (legal(s).isEmpty()) {
      // Checkmate: the player who just moved wins.
      return if (check) Position(s, null, actor, "Мат")
      else Position(s, null, result = "Пат")
    }
    // Ничьи, наступающие без заявки.
    if (deadMaterial(s.board)) return Position(s, null, result = "Недостаточно материала")
    // 150 half-moves is 75 moves, and the draw is applied without a claim.
    if (s.halfMoves >= 150) return Position(s, null, result = "Правило 75 ходов")
    // The history holds only keys since the last irreversible move, so this counts how often the
    // current position has occurred.
    if (s.history.count { it == s.history.last() } >= 5)
      return Position(s, null, result = "Пятикратное повторение")
    return Position(s, s.next)
  }

  // Повод заявить ничью в текущей позиции, если он есть.
  private fun drawReason(state: ChessState): String? = when {
    // 50 ходов = 100 полуходов.
    state.halfMoves >= 100 -> "Правило 50 ходов"
    state.history.count { it == key(state) } >= 3 -> "Троекратное повторение"
    else -> null
  }

  // Есть ли повод заявить ничью.
  fun canClaim(state: ChessState): Boolean = drawReason(state) != null

  /** Все легальные ходы фигуры с клетки source или всех фигур стороны, чей ход. */
  fun legal(state: ChessState, source: Int? = null): List<ChessStep> {
    val b = state.board
    val white = state.next == state.white
    val froms = (if (source != null) listOf(source) else b.indices.toList())
      .filter { it in b.indices && b[it].isOwn(white) }
    return buildList {
      for (f in froms) for (to in b.indices) {
        // A pawn reaching the far row produces four steps, one for each piece in promotions.
        val promo = b[f].uppercaseChar() == 'P' && to / 8 == if (white) 0 else 7
        for (p in if (promo) promotions.toList() else listOf(null)) {
          val step = ChessStep(f, to, p)
          if (legalStep(state, step)) add(step)
        }
      }
    }
  }

  private fun legalStep(state: ChessState, step: ChessStep): Boolean {
    val b = state.board
    val white = state.next == state.white
    val (from, to) = step
    if (from !in b.indices || to !in b.indices || from == to) return false
    // Capturing a king is never a legal step.
    if (!b[from].isOwn(white) || b[to].isOwn(white) || b[to].uppercaseChar() == 'K') return false
    val piece = b[from].uppercaseChar()
    val dr = to / 8 - from / 8
    val df = to % 8 - from % 8
    val promo = piece == 'P' && to / 8 == if (white) 0 else 7
    // Promotion must be given exactly when a pawn reaches the last row, and never in any other
    // case.
    if (promo != (step.promotion != null)) return false
    if (step.promotion != null && step.promotion !in promotions) return false
    val reach = when (piece) {
      'P' -> pawn(state, from, to, dr, df, white)
      'N' -> dr * df in setOf(2, -2)
      'B' -> abs(dr) == abs(df) && clear(b, from, to)
      'R' -> (dr == 0 || df == 0) && clear(b, from, to)
      'Q' -> (dr == 0 || df == 0 || abs(dr) == abs(df)) && clear(b, from, to)
      'K' -> (abs(dr) <= 1 && abs(df) <= 1) || castle(state, from, to, white)
      else -> false
    }
    // Ход не должен оставлять своего короля под шахом.
    return reach && !inCheck(applyBoard(state, step), white)
  }

  private fun pawn(state: ChessState, from: Int, to: Int, dr: Int, df: Int, white: Boolean): Boolean {
    // White pawns move toward row 0, so their row index decreases.
    val dir = if (white) -1 else 1
    val b = state.board
    return when {
      df == 0 && dr == dir -> b[to] == '.'
      df == 0 && dr == dir * 2 -> from / 8 == (if (white) 6 else 1) &&
        b[to] == '.' && b[from + dir * 8] == '.'
      // En passant: the target square is empty, and the enemy pawn stands one row behind it from
      // the mover's side.
      abs(df) == 1 && dr == dir -> b[to] != '.' && b[to].isOwn(!white) ||
        state.enPassant == to && b[to] == '.' &&
        b[to - dir * 8] == if (white) 'p' else 'P'
      else -> false
    }
  }

  // Рокировка: король с вертикали e на c или g. Нужны право по этой ладье,
  // ладья на месте, пустой путь до неё, король не под шахом и не проходит
  // через битое поле; конечное поле проверяет legalStep.
  private fun castle(state: ChessState, from: Int, to: Int, white: Boolean): Boolean {
    // Index 56 is the start of white's back rank and 0 is the start of black's.
    val row = if (white) 56 else 0
    if (from != row + 4 || to !in listOf(row + 2, row + 6)) return false
    val kingside = to % 8 == 6
    val rook = row + if (kingside) 7 else 0
    val between = row + if (kingside) 5 else 3
    if ((state.castling and rookFlag(rook)) == 0) return false
    if (state.board[rook] != if (white) 'R' else 'r') return false
    // clear from king to rook covers every square between them, including the b-file on the
    // queenside.
    if (!clear(state.board, from, rook) || inCheck(state.board, white)) return false
    val b = state.board.toCharArray()
    // The king is placed on the square it passes through, to check that square for attack.
    b[between] = b[from]
    b[from] = '.'
    return !inCheck(b.concatToString(), white)
  }

  // Сам ход, без проверок легальности — они уже пройдены.
  internal fun advance(state: ChessState, step: ChessStep): ChessState {
    val b = state.board
    val piece = b[step.from].uppercaseChar()
    val white = state.next == state.white
    val capture = b[step.to] != '.' || piece == 'P' && step.to == state.enPassant
    // Права рокировки: ход короля снимает оба права стороны, ход ладьи или
    // взятие ладьи — право по её клетке.
    var rights = state.castling
    // White keeps only black's bits (8, 4), and black keeps only white's bits (2, 1).
    if (piece == 'K') rights = rights and if (white) 0b1100 else 0b0011
    if (piece == 'R') rights = rights and rookFlag(step.from).inv()
    if (b[step.to].uppercaseChar() == 'R') rights = rights and rookFlag(step.to).inv()
    // A double pawn step sets the en passant square to the midpoint. Example: 52 to 36 gives 44.
    val passant = if (piece == 'P' && abs(step.from - step.to) == 16) (step.from + step.to) / 2 else null
    // При взятии на проходе клетка цели пуста — взята пешка соперника.
    val taken = if (capture && b[step.to] == '.') (if (white) 'p' else 'P') else b[step.to]
    val after = applyBoard(state, step)
    val next = state.copy(
      board = after, next = state.next.other(),
      castling = rights,
      enPassant = passant,
      // Счётчик полуходов сбрасывается взятием и ходом пешки.
      halfMoves = if (piece == 'P' || capture) 0 else state.halfMoves + 1,
      taken = if (capture) state.taken + taken else state.taken,
    )
    // Pawn moves, captures and lost castling rights make a position unrepeatable, so earlier keys
    // are dropped.
    val history = (if (piece == 'P' || capture || rights != state.castling) emptyList()
    else state.history) + key(next)
    return next.copy(history = history)
  }

  private fun applyBoard(state: ChessState, step: ChessStep): String {
    val b = state.board.toCharArray()
    var piece = b[step.from]
    val white = piece.isUpperCase()
    if (piece.uppercaseChar() == 'P' && step.to == state.enPassant && b[step.to] == '.')
      // The captured pawn stands behind the target square from the mover's side: +8 for white, -8
      // for black.
      b[step.to + if (white) 8 else -8] = '.'
    if (piece.uppercaseChar() == 'K' && abs(step.to - step.from) == 2) {
      val row = step.from / 8 * 8
      val kingside = step.to > step.from
      val rook = row + if (kingside) 7 else 0
      b[row + if (kingside) 5 else 3] = b[rook]
      b[rook] = '.'
    }
    // Promotion letters are stored uppercase and lowercased for black.
    step.promotion?.let { piece = if (white) it else it.lowercaseChar() }
    b[step.to] = piece
    b[step.from] = '.'
    return b.concatToString()
  }

  fun inCheck(board: String, white: Boolean): Boolean {
    val king = board.indexOf(if (white) 'K' else 'k')
    // A missing king counts as being in check, so such a position is never legal for that side.
    if (king !in board.indices) return true
    for (from in board.indices) {
      val p = board[from]
      if (!p.isOwn(!white)) continue
      val dr = king / 8 - from / 8
      val df = king % 8 - from % 8
      val hit = when (p.uppercaseChar()) {
        'P' -> abs(df) == 1 && dr == if (white) 1 else -1
        'N' -> abs(dr * df) == 2
        'K' -> abs(dr) <= 1 && abs(df) <= 1
        'B' -> abs(dr) == abs(df) && clear(board, from, king)
        'R' -> (dr == 0 || df == 0) && clear(board, from, king)
        'Q' -> (dr == 0 || df == 0 || abs(dr) == abs(df)) && clear(board, from, king)
        else -> false
      }
      if (hit) return true
    }
    return false
  }

  /**
   * Precondition: from and to lie on one row, file or diagonal. Otherwise the loop never reaches
   * to.
   */
  private fun clear(board: String, from: Int, to: Int): Boolean {
    val dr = (to / 8).compareTo(from / 8)
    val df = (to % 8).compareTo(from % 8)
    var at = from + dr * 8 + df
    while (at != to) {
      if (board[at] != '.') return false
      at += dr * 8 + df
    }
    return true
  }

  // Бит права на рокировку по исходной клетке ладьи: a8 — 8, h8 — 4,
  // a1 — 2, h1 — 1.
  private fun rookFlag(square: Int): Int = when (square) {
    0 -> 8; 7 -> 4; 56 -> 2; 63 -> 1
    else -> 0
  }

  private fun Char.isOwn(white: Boolean) = if (white) this in 'A'..'Z' else this in 'a'..'z'

  // Ключ повторения: фигуры, чей ход, права рокировки и поле взятия на
  // проходе — только если взятие на проходе действительно возможно.
  private fun key(state: ChessState): String {
    val ep = state.enPassant
    // A candidate pawn stands beside the square of the pawn that moved two squares. The file check
    // prevents wrapping across the board edge.
    val onPassant = ep?.takeIf { target ->
      val from = target + if (state.next == state.white) 8 else -8
      (-1..1 step 2).any { df ->
        from + df in 0..63 && abs((from + df) % 8 - target % 8) == 1 && // пешка с соседней вертикали, не через край доски
          state.board[from + df].uppercaseChar() == 'P' &&
          legalStep(state, ChessStep(from + df, target))
      }
    }
    return "${state.board}:${state.next.ordinal}:${state.castling}:${onPassant ?: -1}"
  }

  // Недостаточно материала: одни короли, король с одной лёгкой фигурой или
  // только слоны на полях одного цвета.
  private fun deadMaterial(board: String): Boolean {
    // Kings are excluded, so an empty list means only kings remain.
    val men = board.indices.filter { board[it].uppercaseChar() in "PRQBN" && board[it] != '.' }
    if (men.isEmpty()) return true
    if (men.size == 1) return board[men[0]].uppercaseChar() in "BN"
    // Только слоны одного цвета полей.
    return men.all { board[it].uppercaseChar() == 'B' } &&
      men.map { (it / 8 + it % 8) % 2 }.distinct().size == 1
  }

  /**
   * Decoding errors and exceptions make the check return false.
   */
  override fun validateView(position: JsonObject): Boolean = runCatching {
    val s = wireJson.decodeFromJsonElement(ChessState.serializer(), position)
    s.board.length == 64 &&
      s.board.all { it in ".prnbqkPRNBQK" } &&
      s.board.count { it == 'K' } == 1 && s.board.count { it == 'k' } == 1 &&
      s.castling in 0..15 &&
      (s.enPassant == null || s.enPassant in 16..23 || s.enPassant in 40..47) &&
      s.halfMoves in 0..150 &&
      // История сбрасывается вместе со счётчиком полуходов — не длиннее 151 ключа.
      s.history.size <= 151 && s.history.all { it.length <= 76 } &&
      // Среди взятых фигур нет королей.
      s.taken.all { it in "PRNBQprnbq" } &&
      // У каждой стороны можно взять не больше 15 фигур.
      s.taken.count { it.isUpperCase() } <= 15 && s.taken.count { it.isLowerCase() } <= 15
  }.getOrDefault(false)
}
