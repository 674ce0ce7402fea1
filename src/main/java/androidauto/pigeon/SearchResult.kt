/*
 * Wraps search output as a message, with items at index 0 and an optional error at index 1. toList
 * flattens them and decode rebuilds them, with field-wise equality and hashing through
 * MessageEquality.INSTANCE.
 */
package androidauto.pigeon

/** Generated class from Pigeon that represents data sent in messages. */
data class SearchResult (
  val items: List<MediaItemDto>,
  val error: AndroidAutoError?
)
{
    fun toList(): List<Any?> {
      return listOf(
        items,
        error,
      )
    }

    override fun equals(other: Any?): Boolean {
      if (other == null || other.javaClass != javaClass) {
        return false
      }
      if (this === other) {
        return true
      }
      val that = other as SearchResult
      return MessageEquality.INSTANCE.deepEquals(this.items, that.items) &&
        MessageEquality.INSTANCE.deepEquals(this.error, that.error)
    }

    override fun hashCode(): Int {
      // With two fields the result is 961 * classHash + 31 * itemsHash + errorHash, in wrapping
      // Int arithmetic.
      var result = javaClass.hashCode()
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.items)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.error)
      return result
    }

    companion object {
      fun decode(list: List<Any?>): SearchResult {
        // The List<MediaItemDto> cast only checks for a List, so a wrong element type shows up
        // only when an item is read.
        return SearchResult(
          list[0] as List<MediaItemDto>,
          list[1] as AndroidAutoError?
        )
      }
    }
}
