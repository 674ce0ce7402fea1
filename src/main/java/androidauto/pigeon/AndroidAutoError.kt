/*
 * Carries a browse error as a code with two optional texts, and converts it to and from a
 * positional list. fromList reads index 0 as code, 1 as message and 2 as displayMessage, and
 * toList writes the same order, so the two round-trip.
 */
package androidauto.pigeon

/** Typed browse error: an error code plus optional message and display message. */
data class AndroidAutoError(
  val code: AndroidAutoErrorCode,
  val message: String? = null,
  val displayMessage: String? = null,
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): AndroidAutoError
    {
      // The casts throw if an element has another type or the list holds fewer than three entries;
      // a null at index 0 also fails because code is non-null.
      val code = pigeonVar_list[0] as AndroidAutoErrorCode
      val message = pigeonVar_list[1] as String?
      val displayMessage = pigeonVar_list[2] as String?
      return AndroidAutoError(code, message, displayMessage)
    }
  }
  fun toList(): List<Any?>
  {
    return listOf(
      code,
      message,
      displayMessage,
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
    val that = other as AndroidAutoError
    return MessageEquality.INSTANCE.deepEquals(this.code, that.code) &&
      MessageEquality.INSTANCE.deepEquals(this.message, that.message) &&
      MessageEquality.INSTANCE.deepEquals(this.displayMessage, that.displayMessage)
  }
  override fun hashCode(): Int
  {
    var result = javaClass.hashCode()
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.code)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.message)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.displayMessage)
    return result
  }
}
