/*
 * Draws one player's view of a two-player Durak table in Compose from a DurakView snapshot and
 * reports the player's choices through the move callback. DurakPanel compares the local side with
 * view.attacker once, and that flag drives the prompt text, which hand cards are playable and
 * which buttons appear. The panel shows, in order, the rival's card backs, the table pairs, the
 * trump and stock, then the hand. PlayingCard draws each face, either cutting court ranks from one
 * image sheet loaded by the panel or laying out pip rows, and CardIndex and CardBack fill in
 * corners and reverses. Every action leaves as a Move named "attack", "defend", "take" or "pass".
 */
package ru.zentavex.features.games.durak

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.zentavex.R
import ru.zentavex.features.games.engine.Move
import ru.zentavex.features.games.engine.Side

private val felt = Color(0xFF153E33)
private val cream = Color(0xFFFAEED8)
/**
 * Internal, so it is visible across the module; here it marks the thicker border of a playable
 * card.
 */
internal val brass = Color(0xFFD3A75B)
private val faceShape = RoundedCornerShape(6.dp)

/**
 * The enabled flag gates every hand card and both buttons at once, so a disabled panel still shows
 * which cards would be legal only through their border, which stays thin.
 */
@Composable
fun DurakPanel(view: DurakView, side: Side, enabled: Boolean, move: (Move) -> Unit) {
    val attack = side == view.attacker
    // Loaded once per panel and handed to every PlayingCard, so all court faces are cut from the
    // same bitmap.
    val sheet = ImageBitmap.imageResource(R.drawable.court_cards)
    Column(
        modifier = Modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .background(felt, RoundedCornerShape(16.dp))
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Соперник · ${view.rivalCount}", color = cream, style = MaterialTheme.typography.labelMedium)
        // Scrolls instead of growing, so a large rival hand never widens the panel past 530dp.
        Row(
            Modifier.widthIn(max = 530.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) { repeat(view.rivalCount) { CardBack(Modifier.size(24.dp, 35.dp)) } }
        // The when has no else, so it must stay exhaustive over BoutPhase; a new phase will not
        // compile until it gets prompt text here.
        val role = when (view.phase) {
            BoutPhase.ATTACK -> if (attack) "Атакуйте" else "Соперник атакует"
            BoutPhase.DEFEND -> if (attack) "Соперник отбивается" else "Отбейте карту или возьмите"
            BoutPhase.THROW_IN -> if (attack) "Подкиньте карту или завершите отбой" else "Соперник может подкинуть"
            BoutPhase.TAKING -> if (attack) "Можно подкинуть ещё" else "Вы берёте карты"
        }
        Text(role, color = cream, style = MaterialTheme.typography.bodyMedium)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 102.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A lone attack card gets a 43dp slot; once defended the slot widens to 60dp so
                // the defence card, tilted 8 degrees at the bottom end, overlaps without covering
                // it.
                for (pair in view.table) Box(
                    Modifier.size(if (pair.defense == null) 43.dp else 60.dp, 70.dp)
                ) {
                    PlayingCard(pair.attack, 40.dp, sheet, Modifier.align(Alignment.TopStart))
                    pair.defense?.let {
                        PlayingCard(it, 40.dp, sheet, Modifier.align(Alignment.BottomEnd).rotate(8f))
                    }
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(68.dp, 72.dp)) {
                    // The exposed trump is optional and is turned sideways so it lies under the
                    // stock backs drawn after it.
                    view.exposedTrump?.let {
                        PlayingCard(
                            it, 39.dp, sheet,
                            Modifier.align(Alignment.CenterStart).offset(x = 7.dp).rotate(-90f),
                        )
                    }
                    // Two offset backs give a stacked look; with a stock count of 0 or 1 no backs
                    // are drawn, leaving only the exposed trump if there is one.
                    if (view.stockCount > 1) {
                        CardBack(Modifier.align(Alignment.CenterEnd).offset(y = 2.dp).size(39.dp, 58.dp))
                        CardBack(Modifier.align(Alignment.CenterEnd).size(39.dp, 58.dp))
                    }
                }
                Text("${Durak.suits[view.trumpSuit]} · ${view.stockCount}", color = cream, style = MaterialTheme.typography.labelMedium)
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            for (card in view.hand) {
                // As attacker a card is playable outside DEFEND only while the table holds fewer
                // pairs than view.cap and canThrow accepts it; with cap 6 and six pairs down
                // nothing lights up. As defender only the attack card of the last pair is checked,
                // and comparing with true turns an empty table's null into false.
                val ok = if (attack) {
                    view.phase != BoutPhase.DEFEND && view.table.size < view.cap &&
                        Durak.canThrow(card, view.table)
                } else {
                    view.phase == BoutPhase.DEFEND && view
                        .table.lastOrNull()?.let { Durak.beats(card, it.attack, view.trumpSuit) } == true
                }
                // The click lambda is remembered on move, attack and card, so it is rebuilt when
                // the role flips; available also disables the Surface, so an illegal card ignores
                // taps.
                PlayingCard(card, 60.dp, sheet, available = enabled && ok, onClick = remember(move, attack, card) {
                    { move(Move(if (attack) "attack" else "defend", card)) }
                })
            }
        }
        // Only the defender may take, and only during DEFEND.
        if (!attack && view.phase == BoutPhase.DEFEND)
            Button(onClick = remember(move) { { move(Move("take")) } }, enabled = enabled) { Text("Взять") }
        // The attacker passes in THROW_IN or TAKING; the same "pass" move is labelled by phase.
        if (attack && view.phase in setOf(BoutPhase.THROW_IN, BoutPhase.TAKING))
            Button(onClick = remember(move) { { move(Move("pass")) } }, enabled = enabled) {
                Text(if (view.phase == BoutPhase.TAKING) "Передать карты" else "Отбой")
            }
    }
}

/**
 * Height is always width times 1.48, so a 40dp table card is 59.2dp tall. Without onClick the card
 * is a plain Surface and available only changes the border.
 */
@Composable
private fun PlayingCard(
    card: Int,
    width: Dp,
    sheet: ImageBitmap,
    modifier: Modifier = Modifier,
    available: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Yields ranks 0 to 8 for a non-negative card; ranks 5 to 7 use the image sheet, every other
    // rank is drawn with pips.
    val rank = card % 9
    val suit = Durak.suits[Durak.suit(card)]
    val red = suit == "♥" || suit == "♦"
    val inkColor = if (red) Color(0xFF9E3228) else Color(0xFF271E16)
    // Gives accessibility services the full Durak.label text, remembered per card so the semantics
    // block is not rebuilt on each recomposition.
    val description = remember(card) { { s: SemanticsPropertyReceiver -> s.contentDescription = Durak.label(card) } }
    val baseModifier = modifier
        .size(width, width * 1.48f)
        .semantics(properties = description)
    val contents: @Composable () -> Unit = {
            Box(Modifier.fillMaxSize().padding(3.dp)) {
                if (rank in 5..7) {
                    // Court cards are cut from a sheet of three equal frames.
                    val drawFace: DrawScope.() -> Unit = remember(sheet, rank) {
                        {
                            // Integer division, so with a 300px sheet each frame is 100px and rank
                            // 6 reads from x = 100; the frame is stretched to the canvas size.
                            val frameWidth = sheet.width / 3
                            drawImage(
                                image = sheet,
                                srcOffset = IntOffset((rank - 5) * frameWidth, 0),
                                srcSize = IntSize(frameWidth, sheet.height),
                                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                            )
                        }
                    }
                    // The face fills 65 percent of the width and 77 percent of the height, leaving
                    // the corners free for the indices.
                    Canvas(Modifier.align(Alignment.Center).fillMaxWidth(0.65f).fillMaxHeight(0.77f), onDraw = drawFace)
                } else {
                    // Pips per row for each rank.
                    val rows = when (rank) {
                        // Pip totals across rows are 6, 7, 8, 9 and 10 for ranks 0 to 4; rank 8
                        // falls to the single-pip branch.
                        0 -> listOf(2, 2, 2)
                        1 -> listOf(2, 1, 2, 2)
                        2 -> listOf(2, 1, 2, 1, 2)
                        3 -> listOf(2, 2, 1, 2, 2)
                        4 -> listOf(2, 2, 2, 2, 2)
                        else -> listOf(1)
                    }
                    Column(Modifier.align(Alignment.Center).fillMaxWidth(0.65f), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
                        // Rows of one pip are centred, rows of two are pushed to the edges.
                        rows.forEach { count ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (count == 1) Arrangement.Center else Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                repeat(count) {
                                    // The dp value is reused as sp: a 60dp card gets 12sp pips,
                                    // while rank 8's single pip grows to 31.2sp.
                                    val pipSize = (width.value * if (rank == 8) .52f else .2f).sp
                                    Text(suit, color = inkColor, fontSize = pipSize, lineHeight = pipSize)
                                }
                            }
                        }
                    }
                }
                // Drops the label's last character before drawing it in both corners, the lower
                // one turned 180 degrees.
                val cardLabel = Durak.label(card).dropLast(1)
                CardIndex(cardLabel, suit, inkColor, width, Modifier.align(Alignment.TopStart))
                CardIndex(cardLabel, suit, inkColor, width, Modifier.align(Alignment.BottomEnd).rotate(180f))
            }
    }
    // Playable cards get a 2dp brass border, all others a 1dp tan one.
    val border = BorderStroke(if (available) 2.dp else 1.dp, if (available) brass else Color(0xFFD6B687))
    if (onClick == null) Surface(baseModifier, shape = faceShape, color = cream, border = border, content = contents)
    else Surface(onClick, baseModifier, enabled = available, shape = faceShape, color = cream, border = border, content = contents)
}

/**
 * Text size is 20 percent of the card width, e.g. 8sp on a 40dp card; line height equals font size
 * to keep the value and suit tightly stacked.
 */
@Composable
private fun CardIndex(text: String, suit: String, color: Color, side: Dp, modifier: Modifier) =
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = color, fontSize = (side.value * .20f).sp, fontWeight = FontWeight.Bold, lineHeight = (side.value * .20f).sp)
        Text(suit, color = color, fontSize = (side.value * .20f).sp, lineHeight = (side.value * .20f).sp)
    }

/**
 * The faint white overlay lightens the green fill inside the cream border.
 */
@Composable
private fun CardBack(modifier: Modifier) = Surface(
    modifier,
    shape = faceShape,
    color = Color(0xFF245848),
    border = BorderStroke(1.dp, cream),
) { Box(Modifier.fillMaxSize().background(Color.White.copy(0.04f))) }
