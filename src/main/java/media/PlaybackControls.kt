package media

/** Marks on the current track the session can set: favourite (like) and radio (dislike). */
interface PlaybackControls {
    fun setFavorite(favorite: Boolean)
    fun setRadio(radio: Boolean)
}
