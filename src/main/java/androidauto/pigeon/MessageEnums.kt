package androidauto.pigeon

// Enums sent through CustomMessageCodec: each travels as its tag byte (noted per enum) followed by
// its value as a long, and is read back with fromValue.

/** Error codes carried by [AndroidAutoError]. Tag 129. */
enum class AndroidAutoErrorCode(val value: Int) {
  NOT_AUTHENTICATED(0),
  NO_CORE(1),
  NO_PROFILE(2),
  OFFLINE(3),
  CONNECTING(4),
  BROWSE_FAILED(5),
  NOT_FOUND(6),
  PLAYBACK_REJECTED(7),
  SEARCH_UNAVAILABLE(8),
  UNKNOWN(9);

  companion object {
    fun fromValue(value: Int): AndroidAutoErrorCode? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Severity of a [LogEntry]. Tag 130. */
enum class LogLevel(val value: Int) {
  FINE(0),
  INFO(1),
  WARNING(2);

  companion object {
    fun fromValue(value: Int): LogLevel? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Kind of a browse item. Tag 131. */
enum class MediaItemType(val value: Int) {
  GENRE(0),
  ALBUM(1),
  COMPOSITION(2),
  TRACK(3),
  ARTIST(4),
  COMPOSER(5),
  PLAYLIST(6),
  ROON_PLAYLIST(7),
  MIX(8),
  FOLDER(9);

  companion object {
    fun fromValue(value: Int): MediaItemType? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Suggested presentation for a container's children. Tag 132. */
enum class ChildrenStyle(val value: Int) {
  GRID(0),
  LIST(1),
  GRID_WITH_LIST_ACTIONS(2);

  companion object {
    fun fromValue(value: Int): ChildrenStyle? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Semantic icon of a browse item. Tag 133. */
enum class MediaItemIcon(val value: Int) {
  HOME(0),
  PLAY(1),
  SHUFFLE(2),
  BROWSE(3),
  LIBRARY(4),
  ALBUMS(5),
  ARTISTS(6),
  GENRES(7),
  PLAYLISTS(8),
  DOWNLOADS(9),
  RADIO(10);

  companion object {
    fun fromValue(value: Int): MediaItemIcon? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Presentation hint for a single item. Tag 134. */
enum class SingleItemStyle(val value: Int) {
  LIST(0),
  GRID(1);

  companion object {
    fun fromValue(value: Int): SingleItemStyle? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Transport state in [PlaybackStateDto]. Tag 135. */
enum class PlaybackState(val value: Int) {
  STOPPED(0),
  LOADING(1),
  PLAYING(2),
  PAUSED(3);

  companion object {
    fun fromValue(value: Int): PlaybackState? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Where the app stands with its core, as Dart reports it. Tag 136. */
enum class CarConnectionStatus(val value: Int) {
  STARTING(0),
  CONNECTING(1),
  ONLINE(2),
  CHOSEN_OFFLINE(3),
  NOT_SIGNED_IN(4),
  NO_CORE(5),
  NO_PROFILE(6);

  companion object {
    fun fromValue(value: Int): CarConnectionStatus? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Tag 137. */
enum class ShuffleMode(val value: Int) {
  ON(0),
  OFF(1);

  companion object {
    fun fromValue(value: Int): ShuffleMode? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Tag 138. */
enum class RepeatMode(val value: Int) {
  OFF(0),
  ONE(1),
  ALL(2);

  companion object {
    fun fromValue(value: Int): RepeatMode? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Whether the current track is a favourite; UNKNOWN when it cannot be rated. Tag 139. */
enum class FavoriteState(val value: Int) {
  UNKNOWN(0),
  NOT_FAVORITE(1),
  FAVORITE(2);

  companion object {
    fun fromValue(value: Int): FavoriteState? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** What the current track-list represents. Tag 140. */
enum class RadioState(val value: Int) {
  QUEUE(0),
  RADIO(1);

  companion object {
    fun fromValue(value: Int): RadioState? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** What a [PlayRequest] does with its tracks. Tag 141. */
enum class PlayAction(val value: Int) {
  PLAY_NOW(0),
  PLAY_NEXT(1),
  ADD_TO_QUEUE(2),
  START_RADIO(3);

  companion object {
    fun fromValue(value: Int): PlayAction? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Kind of object a [PlayRequest] names. Tag 142. */
enum class ObjectType(val value: Int) {
  TRACK(0),
  ALBUM(1),
  ARTIST(2),
  COMPOSER(3),
  PLAYLIST(4),
  GENRE(5);

  companion object {
    fun fromValue(value: Int): ObjectType? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Category a [SearchQuery] is limited to. Tag 143. */
enum class SearchCategory(val value: Int) {
  ALL(0),
  ARTIST(1),
  ALBUM(2),
  TRACK(3),
  PLAYLIST(4);

  companion object {
    fun fromValue(value: Int): SearchCategory? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Tag 144. */
enum class RadioMode(val value: Int) {
  ON(0),
  OFF(1);

  companion object {
    fun fromValue(value: Int): RadioMode? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Dart's answer to a play request. Tag 145. */
enum class PlayResult(val value: Int) {
  STARTED(0),
  NOT_STARTED(1);

  companion object {
    fun fromValue(value: Int): PlayResult? {
      return entries.firstOrNull { it.value == value }
    }
  }
}

/** Whether a car controller is connected to the library session. Not sent to Dart. */
enum class ConnectionState {
  DISCONNECTED,
  CONNECTED,
}
