/*
 * Public methods stamp each line with the injected clock on the caller's thread, then hop to the
 * main dispatcher, where all of `pending`, `running` and `job` are read and changed. `drainQueue`
 * sends queued lines one by one through `sendLine`. The first failure puts the line back at the
 * head and starts the replay job, which calls `drainQueue` again on each tick. `emitAndFlush`
 * instead empties the queue, stops replay and sends every line straight away.
 */
package com.belvolix.androidauto.roon_android_auto_native

import android.os.SystemClock
import android.util.Log
import androidauto.pigeon.BridgeApi
import androidauto.pigeon.LogEntry
import androidauto.pigeon.LogLevel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.Locale

// Queues Android Auto log lines and delivers them to the bridge one at a time, in order.
// Lines that cannot be delivered stay queued and are retried once a second, up to 12 times;
// the queue keeps at most 64 lines, dropping the oldest.
internal class LogReplayBuffer(
    private val bridge: BridgeApi,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) {
    private class BufferedLine(
        val entry: LogEntry,
        val timeMs: Long,
    ) {
        // Prefixes the message with its age when it is delivered 500 ms or more after it was logged.
        fun withAgeNote(nowMs: Long): LogEntry {
            // Clamping keeps a clock that reads earlier than the stamp from giving a negative age.
            val ageMs = (nowMs - timeMs).coerceAtLeast(0L)
            if (ageMs < 500L) return entry
            // Locale.ROOT keeps a dot as the decimal separator on any device, so 1234 ms prints as
            // "1.2".
            val seconds = String.format(Locale.ROOT, "%.1f", ageMs / 1000.0)
            return LogEntry(entry.level, "[buffered ${seconds}s earlier] ${entry.message}", entry.tag)
        }
    }

    private val pending = ArrayDeque<BufferedLine>()
    /**
     * While one drain is suspended in a send, this flag stops another append or replay tick from
     * draining in parallel and breaking the order.
     */
    private var running = false
    private var job: Job? = null

    fun debug(tag: String, message: String) = appendLine(LogLevel.FINE, tag, message)
    fun info(tag: String, message: String) = appendLine(LogLevel.INFO, tag, message)
    fun warn(tag: String, message: String) = appendLine(LogLevel.WARNING, tag, message)

    fun emitAndFlush(level: LogLevel, tag: String, message: String) {
        // The stamp is taken before the launch, so the age note counts from the call itself.
        val line = BufferedLine(LogEntry(level, message, tag), nowMs())
        scope.launch(Dispatchers.Main.immediate) {
            val lines = pending.toList()
            pending.clear()
            job?.cancel()
            job = null
            // Each line gets its own coroutine, so a slow send does not hold up the others, and a
            // line that fails here is not queued again.
            for (queued in lines + line) scope.launch(Dispatchers.Main.immediate) { sendLine(queued) }
        }
    }

    private fun appendLine(level: LogLevel, tag: String, message: String) {
        val line = BufferedLine(LogEntry(level, message, tag), nowMs())
        scope.launch(Dispatchers.Main.immediate) { enqueue(line); drainQueue() }
    }

    private fun enqueue(line: BufferedLine) {
        // At 64 pending lines, adding a 65th removes the oldest first.
        while (pending.size >= 64) pending.removeFirst()
        pending.addLast(line)
    }

    private fun startReplay() {
        // Returning here keeps a single replay loop even when several drains fail.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Main) {
            repeat(12) {
                delay(1000)
                drainQueue()
                if (pending.isEmpty()) return@launch
            }
            Log.w("AaLog", "gave up replaying ${pending.size} Android Auto log line(s)")
        }
    }

    private suspend fun drainQueue() {
        if (running) return
        running = true
        try {
            while (pending.isNotEmpty()) {
                val line = pending.removeFirst()
                if (!sendLine(line)) {
                    // Putting the line back at the head keeps the delivery order for the next
                    // attempt.
                    pending.addFirst(line)
                    startReplay()
                    return
                }
            }
            // A full drain cancels any replay job, but not the job this drain runs in; that job
            // ends on its own when it finds the queue empty.
            job?.takeIf { it != coroutineContext[Job] }?.cancel()
            job = null
        } finally {
            running = false
        }
    }

    // Returns false when the line was not delivered within 5 s or the bridge call failed.
    private suspend fun sendLine(line: BufferedLine): Boolean = try {
        withTimeout(5_000) { bridge.sendLog(line.withAgeNote(nowMs())) }
        true
    } catch (cause: TimeoutCancellationException) {
        Log.w("AaLog", "Android Auto log line got no reply in 5000ms", cause)
        false
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so a cancelled scope is not counted as a failed send; the
        // timeout catch must stay above it because the timeout exception is a subclass.
        throw cause
    } catch (e: Exception) {
        if (BridgeAdapter.isChannelError(e)) Log.i("AaLog", "Android Auto log line buffered for replay: ${e.message}")
        else Log.w("AaLog", "Android Auto log line buffered for replay", e)
        false
    }
}
