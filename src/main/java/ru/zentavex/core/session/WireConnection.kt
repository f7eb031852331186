package ru.zentavex.core.session

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import ru.zentavex.core.protocol.Envelope
import ru.zentavex.core.protocol.EventType
import ru.zentavex.core.protocol.FrameCodec
import ru.zentavex.core.transport.PeerLink

/**
 * Одна живая связь с пиром поверх [PeerLink].
 *
 * Два вида исходящих поверх одного провода:
 *  - журнальные фреймы из `pending` в [run]: повторяются, пока остаются
 *    в выдаче `pending`;
 *  - эфемерные фреймы из [control]: отправляются один раз, без повтора.
 * [wake] обрывает фазу ожидания писателя немедленно, как только появились
 * новые исходящие.
 *
 * Watchdog: при отсутствии входящего фрейма дольше 55 с линк закрывается.
 */
internal class WireConnection(
    private val link: PeerLink,
) {
    private val input = DataInputStream(BufferedInputStream(link.input))
    private val output = DataOutputStream(BufferedOutputStream(link.output))
    /** Эфемерная телеметрия мимо журнала. */
    private val control = Channel<Envelope>(capacity = 256)
    /** Уведомление о появлении новых исходящих. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Atomic because the watchdog coroutine reads it. Starting at construction gives the peer a
     * full 55 s for its first frame.
     */
    internal val lastRead = AtomicLong(System.nanoTime())
    internal var lastWrite = System.nanoTime()

    /** Synchronized: receive writes a rejection's error itself while the writer may be writing. */
    @Synchronized fun write(frame: Envelope) {
        FrameCodec.write(output, frame)
        lastWrite = System.nanoTime()
    }

    fun read(): Envelope = FrameCodec.read(input).also { lastRead.set(System.nanoTime()) }

    /** Положить эфемерный фрейм мимо журнала (не retry). */
    fun control(frame: Envelope) {
        // A full queue of 256 raises IOException instead of suspending the caller.
        if (control.trySend(frame).isFailure) throw IOException("Очередь канала переполнена")
        wake()
    }

    /** Разбудить писателя: появились новые исходящие. */
    fun wake() {
        // CONFLATED never rejects, and several wakes before the writer waits collapse into one.
        wake.trySend(Unit)
    }

    /**
     * Drive the conversation until the link fails, the watchdog fires or
     * the scope is cancelled.
     *
     * @param pending      supplier of outgoing reliable frames
     * @param receive      handler for each incoming frame
     */
    suspend fun run(
        session: String,
        pending: suspend () -> List<Envelope>,
        receive: suspend (Envelope) -> Unit,
    ) = withContext(Dispatchers.IO) {
        coroutineScope {
            val writer = launch {
                val sentAt = LinkedHashMap<Any?, Long>()
                try {
                    while (isActive) {
                        flushControl()
                        val batch = pending()
                        val live = batch.mapTo(HashSet()) { it.id }
                        // Forget ids no longer pending, so the map stays bounded by the batch and
                        // an id that reappears later is sent at once.
                        sentAt.keys.retainAll(live)
                        for (frame in batch) {
                            // Drain telemetry between reliable frames so it is not held behind a
                            // long batch.
                            flushControl()
                            val now = System.nanoTime()
                            // Send when the id has no timestamp or its last send is at least
                            // RETRY_NS old. Sent at 0 s, it goes out again on the first pass at or
                            // after 4 s.
                            if (sentAt[frame.id]?.let { it + RETRY_NS > now } != true) {
                                write(frame)
                                sentAt[frame.id] = now
                            }
                        }
                        // Heartbeat densely enough that the peer's watchdog
                        // (silence > DEAD_NS) never trips on a quiet but
                        // healthy link.
                        if (lastWrite + HEARTBEAT_NS <= System.nanoTime()) {
                            // A 20 s keepalive against a 55 s dead window lets two pings go
                            // missing before the peer gives up.
                            write(Envelope.new(session, EventType.PING))
                        }
                        // Wait 20 000 ms when nothing is pending or 4 000 ms while frames await
                        // retry. A wake() ends the wait early.
                        withTimeoutOrNull(if (batch.isEmpty()) HEARTBEAT_NS / 1_000_000 else RETRY_NS / 1_000_000) {
                            wake.receive()
                        }
                    }
                } finally {
                    runCatching { link.close() }
                }
            }

            val watchdog = launch {
                while (isActive) {
                    val remaining = lastRead.get() + DEAD_NS - System.nanoTime()
                    if (remaining <= 0) {
                        runCatching { link.close() }
                        break
                    }
                    // Remaining time is truncated to whole milliseconds. The 1 ms floor keeps this
                    // loop from spinning on delay(0).
                    delay((remaining / 1_000_000).coerceAtLeast(1))
                }
            }

            try {
                // isActive is checked only between reads. The loop ends when read() or receive
                // throws.
                while (isActive) receive(read())
            } finally {
                runCatching { link.close() }
                writer.cancel()
                watchdog.cancel()
            }
        }
    }

    /** Дренировать очередь телеметрии мимо журнала. */
    private fun flushControl() {
        while (true) {
            control.tryReceive().getOrNull()?.let { write(it) } ?: break
        }
    }

    private companion object {
        /** Resend frames still pending after this interval. */
        const val RETRY_NS = 4_000_000_000L

        /** No peer frame inside this window is treated as a dead link. */
        const val DEAD_NS = 55_000_000_000L

        /** Idle keepalive interval. */
        const val HEARTBEAT_NS = 20_000_000_000L
    }
}
