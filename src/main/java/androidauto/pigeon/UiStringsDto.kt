/*
 * Bundles nine display strings into one message. toList lays them out at fixed indexes, home at 0
 * through coreNotReady at 8, and decode reads the same indexes back, so adding or reordering a
 * field means changing both together. equals and hashCode walk all nine fields through
 * MessageEquality.INSTANCE.
 */
package androidauto.pigeon

/** Generated class from Pigeon that represents data sent in messages. */
data class UiStringsDto (
  val home: String,
  val library: String,
  val browse: String,
  val downloads: String,
  val notLoggedIn: String,
  val loginPrompt: String,
  val profileNotSelected: String,
  val noRoonServer: String,
  val coreNotReady: String
)
{
    /**
     * All entries are non-null Strings, and the trailing comma adds no element, so the list has
     * exactly nine entries.
     */
    fun toList(): List<Any?> {
      return listOf(
        home,
        library,
        browse,
        downloads,
        notLoggedIn,
        loginPrompt,
        profileNotSelected,
        noRoonServer,
        coreNotReady,
      )
    }

    override fun equals(other: Any?): Boolean {
      // The exact class check comes before the identity shortcut, so a null or other-type argument
      // returns false.
      if (other == null || other.javaClass != javaClass) {
        return false
      }
      if (this === other) {
        return true
      }
      val that = other as UiStringsDto
      return MessageEquality.INSTANCE.deepEquals(this.home, that.home) &&
        MessageEquality.INSTANCE.deepEquals(this.library, that.library) &&
        MessageEquality.INSTANCE.deepEquals(this.browse, that.browse) &&
        MessageEquality.INSTANCE.deepEquals(this.downloads, that.downloads) &&
        MessageEquality.INSTANCE.deepEquals(this.notLoggedIn, that.notLoggedIn) &&
        MessageEquality.INSTANCE.deepEquals(this.loginPrompt, that.loginPrompt) &&
        MessageEquality.INSTANCE.deepEquals(this.profileNotSelected, that.profileNotSelected) &&
        MessageEquality.INSTANCE.deepEquals(this.noRoonServer, that.noRoonServer) &&
        MessageEquality.INSTANCE.deepEquals(this.coreNotReady, that.coreNotReady)
    }

    override fun hashCode(): Int {
      // Each of the nine steps multiplies by 31 before adding a field hash, so swapping two texts
      // between fields generally changes the result.
      var result = javaClass.hashCode()
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.home)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.library)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.browse)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.downloads)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.notLoggedIn)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.loginPrompt)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.profileNotSelected)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.noRoonServer)
      result = 31 * result + MessageEquality.INSTANCE.deepHashCode(this.coreNotReady)
      return result
    }

    companion object {
      /**
       * Every entry is cast to a non-null String, so a null or missing entry throws instead of
       * producing a partial instance. Entries beyond index 8 are ignored.
       */
      fun decode(list: List<Any?>): UiStringsDto {
        return UiStringsDto(
          list[0] as String,
          list[1] as String,
          list[2] as String,
          list[3] as String,
          list[4] as String,
          list[5] as String,
          list[6] as String,
          list[7] as String,
          list[8] as String
        )
      }
    }
}
