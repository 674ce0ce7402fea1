/*
 * Holds a search query message. toList emits rawQuery, category and structured at indexes 0 to 2,
 * and decode reads them back by the same indexes. equals and hashCode compare and hash each field
 * through MessageEquality.INSTANCE.
 */
package androidauto.pigeon

/** Generated class from Pigeon that represents data sent in messages. */
data class SearchQuery (
  val rawQuery: String,
  val category: SearchCategory? = null,
  val structured: Map<Any?, Any?>? = null
)
{
    fun toList(): List<Any?> {
      return listOf(
        rawQuery,
        category,
        structured,
      )
    }

    override fun equals(other: Any?): Boolean {
      if (other == null || other.javaClass != javaClass) {
        return false
      }
      if (this === other) {
        return true
      }
      val that = other as SearchQuery
      // Fields are compared in declaration order, and the check stops at the first mismatch.
      return MessageEquality.INSTANCE.deepEquals(this.rawQuery, that.rawQuery) &&
        MessageEquality.INSTANCE.deepEquals(this.category, that.category) &&
        MessageEquality.INSTANCE.deepEquals(this.structured, that.structured)
    }

    override fun hashCode(): Int {
      var result = javaClass.hashCode()
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.rawQuery)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.category)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.structured)
      return result
    }

    companion object {
      /**
       * Entry 0 must be a non-null String, and entries 1 and 2 may be null. The map cast does not
       * check key or value types.
       */
      fun decode(list: List<Any?>): SearchQuery {
        return SearchQuery(
          list[0] as String,
          list[1] as SearchCategory?,
          list[2] as Map<Any?, Any?>?
        )
      }
    }
}
