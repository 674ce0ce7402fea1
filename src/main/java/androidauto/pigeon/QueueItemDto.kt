/*
 * Converts one queue entry to and from a five-slot positional list, where the index order in
 * fromList must match toList, and compares and hashes it field by field through
 * MessageEquality.INSTANCE with a seed taken from the class.
 */
package androidauto.pigeon

/** A track-list entry. */
data class QueueItemDto (
  val queueItemId: String,
  val trackId: String? = null,
  val title: String,
  val artist: String? = null,
  val artworkUri: String? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): QueueItemDto {
      // queueItemId and title at indexes 0 and 2 are non-null, so a null there makes the cast
      // throw; the other three slots accept null.
      val queueItemId = pigeonVar_list[0] as String
      val trackId = pigeonVar_list[1] as String?
      val title = pigeonVar_list[2] as String
      val artist = pigeonVar_list[3] as String?
      val artworkUri = pigeonVar_list[4] as String?
      return QueueItemDto(queueItemId, trackId, title, artist, artworkUri)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      queueItemId,
      trackId,
      title,
      artist,
      artworkUri,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is QueueItemDto) {
      return false
    }
    if (this === other) {
      return true
    }
    return MessageEquality.INSTANCE.deepEquals(this.queueItemId, other.queueItemId)
      && MessageEquality.INSTANCE.deepEquals(this.trackId, other.trackId)
      && MessageEquality.INSTANCE.deepEquals(this.title, other.title)
      && MessageEquality.INSTANCE.deepEquals(this.artist, other.artist)
      && MessageEquality.INSTANCE.deepEquals(this.artworkUri, other.artworkUri)
  }

  /**
   * Two items with equal fields hash alike within one process, since the seed comes from
   * QueueItemDto's Class object.
   */
  override fun hashCode(): Int = listOf(
      queueItemId,
      trackId,
      title,
      artist,
      artworkUri,
    ).fold(QueueItemDto::class.java.hashCode()) { hash, element ->
      hash * 31 + MessageEquality.INSTANCE.deepHashCode(element)
    }
}
