package androidauto.pigeon

/**
 * The native side's calls into Dart. Each call suspends until Dart answers; a Dart error or a
 * missing listener is thrown as a [ChannelException].
 */
interface BridgeApi {
  suspend fun getChildren(parentId: String, request: PageRequest?): ChildrenResult
  suspend fun search(query: SearchQuery): SearchResult
  suspend fun playMediaId(mediaId: String, request: PlayRequest?): PlayResult
  suspend fun playFromSearch(query: SearchQuery): PlayResult
  suspend fun play()
  suspend fun pause()
  suspend fun next()
  suspend fun previous()
  suspend fun setFavorite(favorite: Boolean)
  suspend fun setRadioMode(mode: RadioMode)
  suspend fun setShuffleMode(mode: ShuffleMode)
  suspend fun setRepeatMode(mode: RepeatMode)
  suspend fun seekTo(positionMs: Long)
  suspend fun seekToMediaItem(mediaId: String)
  suspend fun requestPlaybackResync()
  suspend fun resolveArtwork(artworkKey: String, size: Long): ByteArray?
  suspend fun sendLog(logEntry: LogEntry)
  suspend fun fetchUiStrings(): UiStringsDto
  /** Dart writes the tile into the cache dir and answers its path; error "notFound" when there is no art. */
  suspend fun materialiseArtwork(src: String, size: Long): String
}
