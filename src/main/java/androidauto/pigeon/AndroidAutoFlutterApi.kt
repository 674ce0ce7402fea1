package androidauto.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Calls into Dart. Each method sends its arguments as a list on its own channel and hands Dart's
 * reply to the callback: a one-element list holds the result, a three-element list holds an error
 * [code, message, details], and no reply at all means nobody listens ("channel-error").
 */
class AndroidAutoFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by AndroidAutoFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      CustomMessageCodec()
    }
  }

  fun getChildren(parentIdArg: String, requestArg: PageRequest?, callback: (Result<ChildrenResult>) -> Unit) =
    send("getChildren", listOf(parentIdArg, requestArg), false, callback)

  fun search(queryArg: SearchQuery, callback: (Result<SearchResult>) -> Unit) =
    send("search", listOf(queryArg), false, callback)

  fun playMediaId(mediaIdArg: String, requestArg: PlayRequest?, callback: (Result<PlayResult>) -> Unit) =
    send("playMediaId", listOf(mediaIdArg, requestArg), false, callback)

  fun playFromSearch(queryArg: SearchQuery, callback: (Result<PlayResult>) -> Unit) =
    send("playFromSearch", listOf(queryArg), false, callback)

  fun play(callback: (Result<Unit>) -> Unit) = sendVoid("play", null, callback)

  fun pause(callback: (Result<Unit>) -> Unit) = sendVoid("pause", null, callback)

  fun next(callback: (Result<Unit>) -> Unit) = sendVoid("next", null, callback)

  fun previous(callback: (Result<Unit>) -> Unit) = sendVoid("previous", null, callback)

  fun setFavorite(favoriteArg: Boolean, callback: (Result<Unit>) -> Unit) =
    sendVoid("setFavorite", listOf(favoriteArg), callback)

  fun setRadioMode(modeArg: RadioMode, callback: (Result<Unit>) -> Unit) =
    sendVoid("setRadioMode", listOf(modeArg), callback)

  fun setShuffleMode(modeArg: ShuffleMode, callback: (Result<Unit>) -> Unit) =
    sendVoid("setShuffleMode", listOf(modeArg), callback)

  fun setRepeatMode(modeArg: RepeatMode, callback: (Result<Unit>) -> Unit) =
    sendVoid("setRepeatMode", listOf(modeArg), callback)

  fun seekTo(positionMsArg: Long, callback: (Result<Unit>) -> Unit) =
    sendVoid("seekTo", listOf(positionMsArg), callback)

  fun seekToMediaItem(mediaIdArg: String, callback: (Result<Unit>) -> Unit) =
    sendVoid("seekToMediaItem", listOf(mediaIdArg), callback)

  fun requestPlaybackResync(callback: (Result<Unit>) -> Unit) = sendVoid("requestPlaybackResync", null, callback)

  /** A null result means Dart has no artwork for the key. */
  fun resolveArtwork(artworkKeyArg: String, sizeArg: Long, callback: (Result<ByteArray?>) -> Unit) =
    send("resolveArtwork", listOf(artworkKeyArg, sizeArg), true, callback)

  fun sendLog(logEntryArg: LogEntry, callback: (Result<Unit>) -> Unit) =
    sendVoid("sendLog", listOf(logEntryArg), callback)

  fun fetchUiStrings(callback: (Result<UiStringsDto>) -> Unit) =
    send("fetchUiStrings", null, false, callback)

  fun materialiseArtwork(srcArg: String, sizeArg: Long, callback: (Result<String>) -> Unit) =
    send("materialiseArtwork", listOf(srcArg, sizeArg), false, callback)

  private fun sendVoid(method: String, args: List<Any?>?, callback: (Result<Unit>) -> Unit) =
    send<Any?>(method, args, true) { result -> callback(result.map { }) }

  /** A null result is accepted only when [nullable]; otherwise it fails as "null-error". */
  @Suppress("UNCHECKED_CAST")
  private fun <T> send(method: String, args: List<Any?>?, nullable: Boolean, callback: (Result<T>) -> Unit) {
    // An empty suffix leaves channel names unchanged, as in AndroidAutoHostApi.setUp.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.roon_android_auto_native.AndroidAutoFlutterApi.$method$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(args) {
      if (it is List<*> && it.isNotEmpty()) {
        if (it.size > 1) {
          callback(Result.failure(ChannelException(it[0] as String, it[1] as String?, it[2])))
        } else if (it[0] == null && !nullable) {
          callback(Result.failure(ChannelException("null-error", "Flutter api returned null value for non-null return value.", "")))
        } else {
          callback(Result.success(it[0] as T))
        }
      } else {
        callback(Result.failure(MessageEquality.INSTANCE.createChannelError(channelName)))
      }
    }
  }
}
