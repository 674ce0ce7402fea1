/*
 * Packs a log entry into a list as level, message, tag and rebuilds it from that order; only tag
 * may be null.
 */
package androidauto.pigeon

/** Android Auto log entry. */
data class LogEntry(
  /** Severity level. */
  val level: LogLevel,
  /** Message body. */
  val message: String,
  /** Optional tag/category. */
  val tag: String? = null,
)
{
  companion object
  {
    fun fromList(pigeonVar_list: List<Any?>): LogEntry
    {
      val level = pigeonVar_list[0] as LogLevel
      // message is cast to non-null String, so a null at index 1 makes fromList throw rather than
      // yield an entry with no body.
      val message = pigeonVar_list[1] as String
      val tag = pigeonVar_list[2] as String?
      return LogEntry(level, message, tag)
    }
  }
  fun toList(): List<Any?>
  {
    return listOf(
      level,
      message,
      tag,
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
    val that = other as LogEntry
    return MessageEquality.INSTANCE.deepEquals(this.level, that.level) &&
      MessageEquality.INSTANCE.deepEquals(this.message, that.message) &&
      MessageEquality.INSTANCE.deepEquals(this.tag, that.tag)
  }
  override fun hashCode(): Int
  {
    // Seeding with the class hash and folding each field as 31 * result + field hash makes field
    // order significant; reordering these lines changes every hash.
    var result = javaClass.hashCode()
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.level)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.message)
    result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.tag)
    return result
  }
}
