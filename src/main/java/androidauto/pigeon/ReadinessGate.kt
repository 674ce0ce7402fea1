package androidauto.pigeon

import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Holds browse requests that arrive before the engine reports ready, and
 * releases them when it does (or when the readiness timer gives up).
 */
internal class ReadinessGate(
  private val scope: CoroutineScope,
  private val aaLog: LogReplayBuffer,
  private val timeout: Duration = defaultTimeout,
  private val maxPending: Int = 16,
  private var ready: Boolean = false,
) {
  private data class Pending(val start: () -> Unit, val cancel: () -> Unit)

  private val pending = ArrayDeque<Pending>()
  private var readinessTimer: Job? = null
  private var closed = false

  /**
   * Only one timer runs at a time. Later calls do nothing until it fires or is cancelled.
   */
  fun armTimer() {
    if (readinessTimer != null) return
    readinessTimer =
      scope.launch {
        delay(timeout)
        // Cleared first so that markReady's cancelTimer does not cancel this running job.
        readinessTimer = null
        aaLog.warn(
          "lifecycle",
          "no readiness within $timeout; releasing held=${pending.size}",
        )
        markReady()
      }
  }

  fun close() {
    if (closed) return
    closed = true
    cancelTimer()
    // Each held request gets its cancel, in arrival order. After this, awaitReady refuses and
    // markReady does nothing.
    while (pending.isNotEmpty()) pending.removeFirst().cancel()
  }

  /**
   * Gate an incoming browse: run [start] immediately if we are ready, otherwise
   * hold it. Returns false when the gate is closed or the hold buffer is already full.
   */
  fun awaitReady(start: () -> Unit, cancel: () -> Unit): Boolean {
    if (closed) return false
    if (ready) {
      start()
      return true
    }
    // With the default limit of 16, the 17th held request is refused, and its cancel is not
    // called.
    if (pending.size >= maxPending) {
      aaLog.warn("browse", "readiness gate holds $maxPending already; refusing this browse")
      return false
    }
    pending.addLast(Pending(start, cancel))
    armTimer()
    return true
  }

  fun markReady() {
    // Once set, ready is never reset, so later requests run at once.
    if (ready || closed) return
    ready = true
    cancelTimer()
    while (pending.isNotEmpty()) pending.removeFirst().start()
  }

  /** Drop a held request without running it. */
  fun removeByStart(start: () -> Unit) {
    // Matches by identity, so pass the same lambda instance. Its cancel is not run.
    pending.removeAll { it.start === start }
  }

  fun cancelTimer() {
    readinessTimer?.cancel()
    readinessTimer = null
  }

  private companion object {
    val defaultTimeout = 5.seconds
  }
}
