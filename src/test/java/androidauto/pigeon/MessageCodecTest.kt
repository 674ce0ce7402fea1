/*
 * Checks the message codec and the equality helpers that the message classes rely on. A round trip
 * encodes a value and decodes it again, so every message class, nested list, map and enum entry
 * must survive both directions and compare equal afterwards. The equality test fixes how floats,
 * arrays, maps and lists compare and hash. It also fixes the three-element list form in which
 * errors are sent back.
 */
package androidauto.pigeon

import android.app.Application
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageCodecTest {
  /**
   * One codec instance serves both directions, so whatever it writes it must also read back.
   */
  private val codec = CustomMessageCodec()
  private val eq = MessageEquality.INSTANCE

  /**
   * Encodes to a buffer and decodes that same buffer. The caller compares the result with the
   * input, so equality of the decoded objects, not identity, is what passes.
   */
  private fun roundTrip(message: Any?): Any? = codec.decodeMessage(codec.encodeMessage(message))

  @Test
  fun everyMessageTypeAndEnumRoundTrips() {
    val error = AndroidAutoError(AndroidAutoErrorCode.NOT_FOUND, "gone", "Not found")
    val item = MediaItemDto(
      "roon://album/1", "Arrival", "ABBA", "art://1", true, false, MediaItemType.ALBUM,
      ChildrenStyle.GRID_WITH_LIST_ACTIONS, MediaItemIcon.ALBUMS, "Albums", SingleItemStyle.GRID,
    )
    // Named arguments leave every other field at its default, so the round trip also covers
    // optional fields that are absent.
    val bare = MediaItemDto(mediaId = "t", title = "Track", isBrowsable = false, isPlayable = true, mediaType = MediaItemType.TRACK)
    // All messages go in one list, so a single encode covers nested messages, a null field and an
    // error carried inside a result.
    val message = listOf(
      ChildrenResult(listOf(item, bare), PageRequest(40, 20), error),
      SearchQuery("abba", SearchCategory.ALBUM, mapOf("artist" to "ABBA", "year" to 1976L)),
      SearchResult(listOf(item), null),
      PlayRequest(PlayAction.START_RADIO, true, 3L, listOf("t1", "t2"), ObjectType.PLAYLIST),
      PlaybackStateDto(
        PlaybackState.PLAYING, 1234L, 200_000L, 5_000L, "SOS", "ABBA", "Arrival", "art://1", "t1", "q1",
        ShuffleMode.ON, RepeatMode.ALL, true, false, FavoriteState.FAVORITE, RadioState.RADIO, error,
      ),
      QueueDto(listOf(QueueItemDto("q1", "t1", "SOS", "ABBA", "art://1"), QueueItemDto(queueItemId = "q2", title = "Fernando")), 1L),
      UiStringsDto("Home", "Library", "Browse", "Downloads", "Signed out", "Sign in", "No profile", "No core", "Core not ready"),
      LogEntry(LogLevel.WARNING, "message", "tag"),
      listOf(
        AndroidAutoErrorCode.entries, LogLevel.entries, MediaItemType.entries, ChildrenStyle.entries,
        MediaItemIcon.entries, SingleItemStyle.entries, PlaybackState.entries, CarConnectionStatus.entries,
        ShuffleMode.entries, RepeatMode.entries, FavoriteState.entries, RadioState.entries, PlayAction.entries,
        ObjectType.entries, SearchCategory.entries, RadioMode.entries, PlayResult.entries,
      ).flatten(),
    )
    // The list holds every entry of each enum, so any enum value the codec cannot write and read
    // back fails this comparison.
    assertEquals(message, roundTrip(message))

    // An enum value this side does not know, and a data class payload that is not a list, read as null.
    fun bytes(vararg b: Int) = ByteBuffer.wrap(ByteArray(b.size) { b[it].toByte() }).order(ByteOrder.nativeOrder())
    assertNull(codec.decodeMessage(bytes(129, 4, 99, 0, 0, 0, 0, 0, 0, 0)))
    assertNull(codec.decodeMessage(bytes(146, 1)))
  }

  @Test
  fun equalityRules() {
    // Floats: 0.0 equals -0.0 and NaN equals NaN, in arrays too, and equal values hash alike.
    assertTrue(eq.deepEquals(0.0, -0.0))
    assertTrue(eq.deepEquals(Double.NaN, Double.NaN))
    // The arrays match slot by slot only once NaN is matched with NaN and -0.0 with 0.0, which
    // plain == on doubles would not give.
    assertTrue(eq.deepEquals(doubleArrayOf(Double.NaN, -0.0), doubleArrayOf(Double.NaN, 0.0)))
    // Hashing follows the same rules, otherwise equal arrays could hash differently and break map
    // or set lookups.
    assertEquals(eq.deepHashCode(doubleArrayOf(Double.NaN, -0.0)), eq.deepHashCode(doubleArrayOf(Double.NaN, 0.0)))
    assertTrue(eq.floatsEqual(-0.0f, 0.0f))
    assertFalse(eq.deepEquals(1.0, 1.5))
    // Containers compare element by element; maps ignore order and match array keys by content.
    assertTrue(eq.deepEquals(mapOf(byteArrayOf(1) to listOf(1L), "b" to null), linkedMapOf("b" to null, byteArrayOf(1) to listOf(1L))))
    // Insertion order differs, yet the hashes agree, so map hashing does not depend on order.
    assertEquals(eq.deepHashCode(mapOf("a" to 1L, "b" to 2L)), eq.deepHashCode(linkedMapOf("b" to 2L, "a" to 1L)))
    assertFalse(eq.deepEquals(mapOf("a" to 1L), mapOf("a" to 2L)))
    assertFalse(eq.deepEquals(listOf(1L, 2L), listOf(1L)))
    // A List and an Object[] are different container kinds.
    assertFalse(eq.deepEquals(listOf("a"), arrayOf("a")))

    // Messages compare and hash through these rules.
    val a = SearchQuery("q", null, mapOf("x" to doubleArrayOf(-0.0)))
    val b = SearchQuery("q", null, mapOf("x" to doubleArrayOf(0.0)))
    // The two queries differ only in the sign of a zero inside an array, so data-class equality
    // must run through the deep rules.
    assertEquals(a, b)
    assertEquals(a.hashCode(), b.hashCode())
    assertNotEquals(QueueItemDto("q1", null, "A"), QueueItemDto("q1", null, "B"))

    // Errors as the host answers them: [code, message, details].
    assertEquals(listOf("notFound", "none", 7L), eq.wrapError(ChannelException("notFound", "none", 7L)))
    // Any other throwable becomes its simple class name, its toString, and a details string that
    // names the cause and carries the stack trace.
    val wrapped = eq.wrapError(IllegalStateException("boom", RuntimeException("root")))
    assertEquals("IllegalStateException", wrapped[0])
    assertEquals("java.lang.IllegalStateException: boom", wrapped[1])
    assertTrue((wrapped[2] as String).startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: "))
    // The channel-error builder quotes the channel name in its message and leaves details empty.
    val channelError = eq.createChannelError("c")
    assertEquals(listOf("channel-error", "Unable to establish connection on channel: 'c'.", ""), eq.wrapError(channelError))
  }
}
