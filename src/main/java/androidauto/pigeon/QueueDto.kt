/*
 * Wraps the queue as a list of items plus an optional current index, converting to and from
 * Pigeon's two-slot positional list and comparing fields through MessageEquality.INSTANCE.
 */
package androidauto.pigeon

/** The full queue payload sent through Pigeon. */
data class QueueDto (
  val items: List<QueueItemDto>,
  val currentIndex: Long? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): QueueDto {
      // The cast to List<QueueItemDto> is unchecked because of type erasure, so an element of
      // another type only fails when it is read.
      val items = pigeonVar_list[0] as List<QueueItemDto>
      val currentIndex = pigeonVar_list[1] as Long?
      return QueueDto(items, currentIndex)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      items,
      currentIndex,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is QueueDto) {
      return false
    }
    if (this === other) {
      return true
    }
    return MessageEquality.INSTANCE.deepEquals(this.items, other.items)
      && MessageEquality.INSTANCE.deepEquals(this.currentIndex, other.currentIndex)
  }

  override fun hashCode(): Int = listOf(
      items,
      currentIndex,
    ).fold(QueueDto::class.java.hashCode()) { hash, element ->
      hash * 31 + MessageEquality.INSTANCE.deepHashCode(element)
    }
}
