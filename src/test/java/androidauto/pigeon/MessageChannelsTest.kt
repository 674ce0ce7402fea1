/*
 * Tests both directions of the pigeon channels over one DartExecutor, with test code answering on
 * its dartSide. It uses the same channel names and CustomMessageCodec as the generated APIs. One
 * test sends Dart-side messages into AndroidAutoHostApi and checks BrowseController's replies. The
 * other registers Dart-side handlers and calls them through BridgeAdapter, checking a result, an
 * error list and an unanswered channel.
 */
package androidauto.pigeon

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.belvolix.androidauto.roon_android_auto_native.AndroidAutoHostApi
import com.belvolix.androidauto.roon_android_auto_native.BridgeAdapter
import com.belvolix.androidauto.roon_android_auto_native.CommandForwarder
import com.belvolix.androidauto.roon_android_auto_native.HostBackedPlayer
import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer
import com.belvolix.androidauto.roon_android_auto_native.PendingRequestSlot
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Plays Dart on the stand-in messenger's Dart end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageChannelsTest {
  private val executor = DartExecutor()
  private val dart = executor.dartSide
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val bridge = BridgeAdapter(AndroidAutoFlutterApi(executor))

  /**
   * These names match the ones AndroidAutoFlutterApi.send builds when the suffix is empty.
   */
  private fun channel(api: String, method: String) =
    BasicMessageChannel<Any?>(dart, "dev.flutter.pigeon.roon_android_auto_native.$api.$method", CustomMessageCodec())

  @After
  fun tearDown() = scope.cancel()

  @Test
  fun dartCallsBrowseControllerThroughTheHostApi() {
    val log = LogReplayBuffer(bridge, scope)
    val looper = Looper.getMainLooper()
    val player = HostBackedPlayer(looper, CommandForwarder(bridge, scope, log), "pkg", PendingRequestSlot(Handler(looper)), null, log) { }
    val gate = ReadinessGate(scope, log)
    var dartReady = 0
    // The last lambda only counts its calls; the status message below is expected to invoke it
    // once.
    val controller = BrowseController(player, { null }, log, ControllerParentMap(), gate, { }, { dartReady++ })
    AndroidAutoHostApi.setUp(executor, controller)

    // The reply comes back before send returns, so answer is already set; "no answer" would show
    // that no reply arrived.
    fun call(method: String, arg: Any): Any? {
      var answer: Any? = "no answer"
      channel("AndroidAutoHostApi", method).send(listOf(arg)) { answer = it }
      return answer
    }
    // A status is answered [null] and opens the browse gate.
    assertEquals(listOf(null), call("onCarConnectionChanged", CarConnectionStatus.NOT_SIGNED_IN))
    assertEquals(1, dartReady)
    var browsed = false
    // The gate is already open, so awaitReady runs its first block at once.
    gate.awaitReady({ browsed = true }) { }
    assertTrue(browsed)
    // With nobody collecting transient errors, Dart is answered an error [code, message, details].
    assertEquals(
      listOf("transient-error-dropped", "no collector for a transient OFFLINE", null),
      call("onError", AndroidAutoError(AndroidAutoErrorCode.OFFLINE)),
    )
  }

  @Test
  fun hostCallsDartAndGetsItsReplyOrError() = runBlocking {
    val item = MediaItemDto(mediaId = "a", title = "A", isBrowsable = true, isPlayable = false, mediaType = MediaItemType.FOLDER)
    var asked: Any? = null
    // Answers with a one-element list, the success form send unpacks into the result.
    channel("AndroidAutoFlutterApi", "getChildren").setMessageHandler { message, reply ->
      asked = message
      reply.reply(listOf(ChildrenResult(listOf(item))))
    }
    // A three-element reply is read as an error made of code, message and details.
    channel("AndroidAutoFlutterApi", "materialiseArtwork").setMessageHandler { _, reply ->
      reply.reply(listOf("notFound", "no art", null))
    }

    assertEquals(ChildrenResult(listOf(item)), bridge.getChildren("roon://home", PageRequest(0, 20)))
    assertEquals(listOf("roon://home", PageRequest(0, 20)), asked)

    // A Dart error is not a channel error, so callers can tell a notFound answer from a missing
    // listener.
    val notFound = runCatching { bridge.materialiseArtwork("art://1", 256) }.exceptionOrNull() as ChannelException
    assertEquals("notFound" to "no art", notFound.code to notFound.message)
    assertFalse(BridgeAdapter.isChannelError(notFound))
    // No Dart listener on the channel: a channel error.
    val unanswered = runCatching { bridge.play() }.exceptionOrNull()
    // With no handler the reply is null, which send turns into a channel error.
    assertTrue(BridgeAdapter.isChannelError(unanswered!!))
  }
}
