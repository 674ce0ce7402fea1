/*
 * Holds one page of browse items plus an optional follow-up PageRequest and error, packed into a
 * three-element list by toList and unpacked by fromList in the same order: items, nextPage, error.
 * Equality and hashing go field by field through MessageEquality, because declaring them here
 * replaces the data-class defaults.
 */
package androidauto.pigeon

/** One page of `list_children` results, carrying any browse-layer error. */
data class ChildrenResult(
  val items: List<MediaItemDto>,
  /** Request for the following page, if any. */
  val nextPage: PageRequest? = null,
  /** Browse-layer error, if any. */
  val error: AndroidAutoError? = null,
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): ChildrenResult
    {
      // The cast to List<MediaItemDto> does not check element types, so a wrong element only
      // surfaces when an item is read.
      val items = pigeonVar_list[0] as List<MediaItemDto>
      val nextPage = pigeonVar_list[1] as PageRequest?
      val error = pigeonVar_list[2] as AndroidAutoError?
      return ChildrenResult(items, nextPage, error)
    }
  }
  fun toList(): List<Any?>
  {
    return listOf(
      items,
      nextPage,
      error,
    )
  }
  override fun equals(other: Any?): Boolean
  {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as ChildrenResult
    return MessageEquality.INSTANCE.deepEquals(this.items, that.items) &&
      MessageEquality.INSTANCE.deepEquals(this.nextPage, that.nextPage) &&
      MessageEquality.INSTANCE.deepEquals(this.error, that.error)
  }
  override fun hashCode(): Int
  {
    var result = javaClass.hashCode()
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.items)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.nextPage)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.error)
    return result
  }
}
