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
     * Nine strings in fixed positions; decode reads them by index, so reordering fields here
     * without changing decode swaps labels on the receiving side.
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
      if (other == null || other.javaClass != javaClass) {
        return false
      }
      if (this === other) {
        return true
      }
      val that = other as UiStringsDto
      return PigeonUtils.deepEquals(this.home, that.home) &&
        PigeonUtils.deepEquals(this.library, that.library) &&
        PigeonUtils.deepEquals(this.browse, that.browse) &&
        PigeonUtils.deepEquals(this.downloads, that.downloads) &&
        PigeonUtils.deepEquals(this.notLoggedIn, that.notLoggedIn) &&
        PigeonUtils.deepEquals(this.loginPrompt, that.loginPrompt) &&
        PigeonUtils.deepEquals(this.profileNotSelected, that.profileNotSelected) &&
        PigeonUtils.deepEquals(this.noRoonServer, that.noRoonServer) &&
        PigeonUtils.deepEquals(this.coreNotReady, that.coreNotReady)
    }

    /**
     * Each field folds in as result = 31 * result + hash, with overflow wrapping, so order
     * matters: fields hashing 1 then 2 give 961 * seed + 33, swapped they give 961 * seed + 63.
     */
    override fun hashCode(): Int {
      var result = javaClass.hashCode()
      result = 31 * result + PigeonUtils.deepHash(this.home)
      result = 31 * result + PigeonUtils.deepHash(this.library)
      result = 31 * result + PigeonUtils.deepHash(this.browse)
      result = 31 * result + PigeonUtils.deepHash(this.downloads)
      result = 31 * result + PigeonUtils.deepHash(this.notLoggedIn)
      result = 31 * result + PigeonUtils.deepHash(this.loginPrompt)
      result = 31 * result + PigeonUtils.deepHash(this.profileNotSelected)
      result = 31 * result + PigeonUtils.deepHash(this.noRoonServer)
      result = 31 * result + PigeonUtils.deepHash(this.coreNotReady)
      return result
    }

    companion object {
      /**
       * Every slot is required: a null, a non-String or a list shorter than nine throws rather
       * than yielding a default.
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
