/*
 * Exercises four helpers on their own, without a running session: the retry backoff driven by a
 * settable clock, and the readiness gate that holds work until Dart is ready. It also covers the
 * mapping of error codes to numeric results and the map of parent ids per controller. Each test
 * drives one helper through its states in order, so an early failure leaves the later assertions
 * unreached. The gate test runs on the main dispatcher and advances the main looper by hand to
 * fire its timer.
 */
package androidauto.pigeon

import android.app.Application
import android.os.Looper
import androidx.media3.session.MediaSession
import com.belvolix.androidauto.roon_android_auto_native.BridgeAdapter
import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer
import io.flutter.embedding.engine.dart.DartExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageRulesTest {
  @Test
  fun retryBackoffGrowsStopsCoolsDownAndResetsAfterAGap() {
    var now = 1_000_000L
    // The clock is a lambda over the local now, so the test moves time by changing that variable.
    val backoff = RetryBackoff { now }
    // Nothing heard yet: the minimum delay, then nothing while that request is in flight.
    assertEquals(750L, backoff.nextDelay(true))
    assertNull(backoff.nextDelay(true))
    backoff.onResponse(true)
    now += 1_000
    // Base (20s foreground, 3s background) shifted by earlier attempts, minus time since the success.
    assertEquals(19_000L, backoff.nextDelay(true))
    backoff.onResponse(false)
    // Background base 3 000 doubled once is 6 000, less the same 1 000 ms, giving 5 000. The next
    // two give 3 000×4−1 000 = 11 000 and 3 000×8−1 000 = 23 000.
    assertEquals(5_000L, backoff.nextDelay(false))
    backoff.onResponse(false)
    assertEquals(11_000L, backoff.nextDelay(false))
    backoff.onResponse(false)
    // The fourth attempt still gets its delay and then stops retries for five minutes.
    assertEquals(23_000L, backoff.nextDelay(false))
    // The stop is stamped with the clock reading, and the five-minute cooldown is measured from
    // it.
    assertEquals(RetryBackoff.BackoffState.Stopped(now), backoff.state)
    backoff.onResponse(false)
    now += 1_000
    // One second into the cooldown, both the counting call and the peeking call give null.
    assertNull(backoff.nextDelay(true))
    assertNull(backoff.peekDelay(true))
    now += 5 * 60_000
    // Now 301 seconds after the stop, the cooldown is over and the sequence begins again at the
    // minimum delay.
    assertEquals(750L, backoff.nextDelay(false))
    assertEquals(RetryBackoff.BackoffState.Retrying(1), backoff.state)

    // A minute without calls starts over instead of counting on; peekDelay never counts.
    backoff.onResponse(true)
    now += 60_000
    assertEquals(750L, backoff.nextDelay(true))
    assertEquals(RetryBackoff.BackoffState.Retrying(1), backoff.state)
    backoff.onResponse(true)
    // At Retrying(1) with a success just recorded, the peek is the unshifted foreground base with
    // nothing elapsed to subtract.
    assertEquals(20_000L, backoff.peekDelay(true))
    assertEquals(RetryBackoff.BackoffState.Retrying(1), backoff.state)
    // reset puts the state back to Fresh.
    backoff.reset(false)
    assertEquals(RetryBackoff.BackoffState.Fresh.INSTANCE, backoff.state)
  }

  @Test
  fun readinessGateHoldsReleasesRefusesAndTimesOut() {
    // SupervisorJob keeps one failing child from cancelling the others; the scope is cancelled at
    // the end so nothing outlives the test.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val log = LogReplayBuffer(BridgeAdapter(AndroidAutoFlutterApi(DartExecutor())), scope)
    val ran = mutableListOf<String>()
    // maxPending = 2 lets two requests wait and turns the third away.
    val gate = ReadinessGate(scope, log, maxPending = 2)
    val first = { ran += "first" }
    assertTrue(gate.awaitReady(first) { ran += "first cancelled" })
    assertTrue(gate.awaitReady({ ran += "second" }) { ran += "second cancelled" })
    // Full: refused, and its cancel is not run.
    assertFalse(gate.awaitReady({ ran += "third" }) { ran += "third cancelled" })
    // Removing by the start function drops the first request without running either its start or
    // its cancel.
    gate.removeByStart(first)
    assertTrue(ran.isEmpty())
    // Only the request still held runs when the gate opens.
    gate.markReady()
    assertEquals(listOf("second"), ran)
    // Once ready, requests run at once; a closed gate refuses them.
    assertTrue(gate.awaitReady({ ran += "fourth" }) { })
    gate.close()
    assertFalse(gate.awaitReady({ ran += "fifth" }) { })
    assertEquals(listOf("second", "fourth"), ran)

    // Held requests are released when the readiness timer runs out, and cancelled by close.
    val timed = ReadinessGate(scope, log)
    timed.awaitReady({ ran += "timed" }) { }
    // Five seconds on the main looper lets the default readiness timer release the held request,
    // which then runs rather than being cancelled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals("timed", ran.last())
    val closing = ReadinessGate(scope, log)
    closing.awaitReady({ ran += "never" }) { ran += "closed" }
    closing.close()
    assertEquals("closed", ran.last())
    scope.cancel()
  }

  @Test
  fun errorMapperGroupsCodesAndBlanksMessages() {
    val mapper = ErrorMapper.INSTANCE
    // Every enum entry is mapped here, so a code without a mapping shows up as a mismatch in this
    // map.
    val codes = AndroidAutoErrorCode.entries.associateWith { mapper.toErrorCode(it) }
    assertEquals(
      mapOf(
        AndroidAutoErrorCode.NOT_AUTHENTICATED to -102, AndroidAutoErrorCode.NO_CORE to -102,
        AndroidAutoErrorCode.NO_PROFILE to -102, AndroidAutoErrorCode.OFFLINE to -5,
        AndroidAutoErrorCode.CONNECTING to -5, AndroidAutoErrorCode.BROWSE_FAILED to -5,
        AndroidAutoErrorCode.NOT_FOUND to -3, AndroidAutoErrorCode.PLAYBACK_REJECTED to -2,
        AndroidAutoErrorCode.SEARCH_UNAVAILABLE to -6, AndroidAutoErrorCode.UNKNOWN to -1,
      ),
      codes,
    )
    // The user-facing message, not the internal one, is carried into the result.
    val shown = mapper.toResult(AndroidAutoError(AndroidAutoErrorCode.NO_CORE, "internal", "No core found"))
    assertEquals(-102, shown.code)
    assertEquals("No core found", shown.message)
    // A blank or absent user message becomes the empty string.
    assertEquals("", mapper.toResult(AndroidAutoError(AndroidAutoErrorCode.UNKNOWN, "internal", "  ")).message)
    assertEquals("", mapper.toResult(AndroidAutoError(AndroidAutoErrorCode.UNKNOWN)).message)
  }

  @Test
  fun parentMapKeepsControllersApartAndDropsEmptySets() {
    // Each call builds a new ControllerInfo from identical arguments.
    fun controller() = MediaSession.ControllerInfo.createTestOnlyControllerInfo("car", 1, 1, 1, 1, false, android.os.Bundle.EMPTY)
    val map = ControllerParentMap()
    val car = controller()
    val phone = controller()
    map.addParent(car, "roon://home")
    // Adding the same id twice for one controller keeps a single entry.
    map.addParent(car, "roon://home")
    map.addParent(phone, "roon://home")
    map.addParent(phone, "roon://library")
    // The ids are merged over all controllers, so home appears once even though both controllers
    // hold it.
    assertEquals(listOf("roon://home", "roon://library"), map.allParentIds().sorted())
    map.removeParent(phone, "roon://library")
    map.removeParent(phone, "roon://home")
    // The last id gone, the controller is gone; an unknown controller changes nothing.
    assertFalse(map.parentsByController.containsKey(phone))
    map.removeParent(phone, "roon://home")
    // Had the two controllers been one key, removing the phone's ids would have left nothing; home
    // survives through the car.
    assertEquals(setOf("roon://home"), map.allParentIds())
    // Removing a controller drops all of its ids at once.
    map.removeController(car)
    assertTrue(map.allParentIds().isEmpty())
  }
}
