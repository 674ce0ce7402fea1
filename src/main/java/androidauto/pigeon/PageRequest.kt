/*
 * Carries a page window as offset and pageSize, both Long, serialized as a two-element list in
 * that order.
 */
package androidauto.pigeon

data class PageRequest(
  /** Offset of the first row. */
  val offset: Long,
  /** Maximum number of rows. */
  val pageSize: Long,
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): PageRequest
    {
      // The casts need boxed Long values, so an Int in the list fails here; a null in either slot
      // also throws.
      val offset = pigeonVar_list[0] as Long
      val pageSize = pigeonVar_list[1] as Long
      // No range check is made, so negative or zero values reach the constructor as given.
      return PageRequest(offset, pageSize)
    }
  }
  fun toList(): List<Any?>
  {
    return listOf(
      offset,
      pageSize,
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
    val that = other as PageRequest
    return MessageEquality.INSTANCE.deepEquals(this.offset, that.offset) &&
      MessageEquality.INSTANCE.deepEquals(this.pageSize, that.pageSize)
  }
  override fun hashCode(): Int
  {
    var result = javaClass.hashCode()
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.offset)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.pageSize)
    return result
  }
}
