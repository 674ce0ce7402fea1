/*
 * Converts a playback snapshot to and from the positional list form used by Pigeon messaging, and
 * compares and hashes it field by field. toList writes the seventeen fields in declaration order,
 * and fromList reads them back by the same indexes, so the two must change together whenever a
 * field is added, removed or moved. Equality and hashing both go through MessageEquality.INSTANCE
 * instead of the data class defaults.
 */
package androidauto.pigeon

/** Full playback state sent through Pigeon. */
data class PlaybackStateDto (
  val state: PlaybackState,
  /** Last reported position (ms). */
  val positionMs: Long,
  val durationMs: Long? = null,
  val bufferedPositionMs: Long? = null,
  val title: String? = null,
  val artist: String? = null,
  val albumTitle: String? = null,
  val artworkUri: String? = null,
  val trackId: String? = null,
  val queueItemId: String? = null,
  val shuffleMode: ShuffleMode,
  val repeatMode: RepeatMode,
  /** Whether the current track is downloaded. */
  val isDownloaded: Boolean,
  /** True when the player allows skipping to the next item. */
  val nextAllowed: Boolean,
  val favorite: FavoriteState,
  /** What the current track-list represents right now. */
  val radio: RadioState,
  /** Error to report, if any. */
  val error: AndroidAutoError? = null
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): PlaybackStateDto {
      val state = pigeonVar_list[0] as PlaybackState
      val positionMs = pigeonVar_list[1] as Long
      val durationMs = pigeonVar_list[2] as Long?
      val bufferedPositionMs = pigeonVar_list[3] as Long?
      val title = pigeonVar_list[4] as String?
      val artist = pigeonVar_list[5] as String?
      val albumTitle = pigeonVar_list[6] as String?
      val artworkUri = pigeonVar_list[7] as String?
      val trackId = pigeonVar_list[8] as String?
      val queueItemId = pigeonVar_list[9] as String?
      val shuffleMode = pigeonVar_list[10] as ShuffleMode
      val repeatMode = pigeonVar_list[11] as RepeatMode
      // Index 12 fills isDownloaded even though the local name differs from the property.
      val downloaded = pigeonVar_list[12] as Boolean
      val nextAllowed = pigeonVar_list[13] as Boolean
      val favorite = pigeonVar_list[14] as FavoriteState
      val radio = pigeonVar_list[15] as RadioState
      // Index 16 is the last slot, and toList emits error there as well.
      val error = pigeonVar_list[16] as AndroidAutoError?
      return PlaybackStateDto(state, positionMs, durationMs, bufferedPositionMs, title, artist, albumTitle, artworkUri, trackId, queueItemId, shuffleMode, repeatMode, downloaded, nextAllowed, favorite, radio, error)
    }
  }
  /**
   * Nullable fields stay in place as null entries so later indexes do not shift.
   */
  fun toList(): List<Any?> {
    return listOf(
      state,
      positionMs,
      durationMs,
      bufferedPositionMs,
      title,
      artist,
      albumTitle,
      artworkUri,
      trackId,
      queueItemId,
      shuffleMode,
      repeatMode,
      isDownloaded,
      nextAllowed,
      favorite,
      radio,
      error,
    )
  }
  override fun equals(other: Any?): Boolean {
    // A null argument fails this check, so equals(null) returns false before the identity shortcut
    // runs.
    if (other !is PlaybackStateDto) {
      return false
    }
    if (this === other) {
      return true
    }
    // Comparison stops at the first field that differs, in declaration order.
    return MessageEquality.INSTANCE.deepEquals(this.state, other.state)
      && MessageEquality.INSTANCE.deepEquals(this.positionMs, other.positionMs)
      && MessageEquality.INSTANCE.deepEquals(this.durationMs, other.durationMs)
      && MessageEquality.INSTANCE.deepEquals(this.bufferedPositionMs, other.bufferedPositionMs)
      && MessageEquality.INSTANCE.deepEquals(this.title, other.title)
      && MessageEquality.INSTANCE.deepEquals(this.artist, other.artist)
      && MessageEquality.INSTANCE.deepEquals(this.albumTitle, other.albumTitle)
      && MessageEquality.INSTANCE.deepEquals(this.artworkUri, other.artworkUri)
      && MessageEquality.INSTANCE.deepEquals(this.trackId, other.trackId)
      && MessageEquality.INSTANCE.deepEquals(this.queueItemId, other.queueItemId)
      && MessageEquality.INSTANCE.deepEquals(this.shuffleMode, other.shuffleMode)
      && MessageEquality.INSTANCE.deepEquals(this.repeatMode, other.repeatMode)
      && MessageEquality.INSTANCE.deepEquals(this.isDownloaded, other.isDownloaded)
      && MessageEquality.INSTANCE.deepEquals(this.nextAllowed, other.nextAllowed)
      && MessageEquality.INSTANCE.deepEquals(this.favorite, other.favorite)
      && MessageEquality.INSTANCE.deepEquals(this.radio, other.radio)
      && MessageEquality.INSTANCE.deepEquals(this.error, other.error)
  }

  /**
   * The seed is the Class object's hash, which is identity-based and can differ between processes,
   * so the result is only comparable within one process. For two elements with hashes a and b the
   * result is (seed*31 + a)*31 + b, wrapping on Int overflow.
   */
  override fun hashCode(): Int = listOf(
      state,
      positionMs,
      durationMs,
      bufferedPositionMs,
      title,
      artist,
      albumTitle,
      artworkUri,
      trackId,
      queueItemId,
      shuffleMode,
      repeatMode,
      isDownloaded,
      nextAllowed,
      favorite,
      radio,
      error,
    ).fold(PlaybackStateDto::class.java.hashCode()) { hash, element ->
      hash * 31 + MessageEquality.INSTANCE.deepHashCode(element)
    }
}
