package media

import androidauto.pigeon.FavoriteState
import androidauto.pigeon.PlaybackStateDto
import androidauto.pigeon.RadioState
import androidx.media3.common.HeartRating
import androidx.media3.common.Rating

/** Favourite state of the current track; UNKNOWN when nothing plays. */
fun favoriteStateOf(playback: PlaybackStateDto?): FavoriteState = playback?.favorite ?: FavoriteState.UNKNOWN

/** What the current track-list represents; QUEUE when nothing plays. */
fun radioStateOf(playback: PlaybackStateDto?): RadioState = playback?.radio ?: RadioState.QUEUE

/** True when the favourite or radio mark differs, so the media buttons need rebuilding. */
fun PlaybackStateDto?.marksChanged(next: PlaybackStateDto): Boolean =
    favoriteStateOf(this) != favoriteStateOf(next) || radioStateOf(this) != radioStateOf(next)

/** A heart rating for a track that can be rated, null for one that cannot (UNKNOWN). */
fun userRatingOf(playback: PlaybackStateDto?): Rating? = when (favoriteStateOf(playback)) {
    FavoriteState.FAVORITE -> HeartRating(true)
    FavoriteState.NOT_FAVORITE -> HeartRating(false)
    FavoriteState.UNKNOWN -> null
}
