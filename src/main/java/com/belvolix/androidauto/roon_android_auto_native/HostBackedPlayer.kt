/*
 * Presents a host-driven playback session to the car as a Media3 player. Its state is rebuilt from
 * pushed now-playing, queue, sign-in status and UI strings, and its commands are forwarded to
 * BridgeApi. Each setter swaps one immutable PlayerState snapshot and calls invalidateState, so
 * SimpleBasePlayer calls getState, which derives the items, current index, positions, error and
 * allowed commands. A play that carries a stored browse or search request returns a placeholder
 * future that keeps a buffering state on screen. That state lasts until playback moves away from
 * its starting point, the requests finish without a start, 15 seconds pass, sign-in is blocked, or
 * the player is prepared or released.
 */
package com.belvolix.androidauto.roon_android_auto_native

import android.app.PendingIntent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Player.Commands
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.Util
import androidx.media3.session.MediaConstants

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import com.belvolix.androidauto.roon_android_auto_native.PendingRequestSlot.Request

import kotlinx.coroutines.flow.MutableStateFlow

import androidauto.pigeon.AndroidAutoError
import androidauto.pigeon.AndroidAutoErrorCode
import androidauto.pigeon.ArtworkSurface
import androidauto.pigeon.BridgeApi
import androidauto.pigeon.CarConnectionStatus
import androidauto.pigeon.PlayResult
import androidauto.pigeon.PlaybackState
import androidauto.pigeon.PlaybackStateDto
import androidauto.pigeon.QueueDto
import androidauto.pigeon.QueueItemDto
import androidauto.pigeon.RadioMode
import androidauto.pigeon.RepeatMode
import androidauto.pigeon.SearchQuery
import androidauto.pigeon.ShuffleMode
import androidauto.pigeon.UiStringsDto
import media.PlaybackControls
import media.marksChanged
import media.favoriteStateOf
import media.radioStateOf
import media.userRatingOf

/**
 * [Player] implementation that forwards every command to the [BridgeApi] and derives
 * its state from the now-playing and queue data pushed in via [setPlayback] / [setQueue].
 */
internal class HostBackedPlayer(
    applicationLooper: Looper,
    private val forwarder: CommandForwarder,
    private val packageName: String,
    private val pendingPlay: PendingRequestSlot,
    private val errorResolution: PendingIntent?,
    private val logger: LogReplayBuffer?,
    private val onMarksChanged: () -> Unit,
) : SimpleBasePlayer(applicationLooper), PlaybackControls {

    /**
     * buildPlayerState uses this set instead of buildCommands whenever the status is auth-blocked,
     * so play, pause and every seek command disappear while metadata stays readable.
     */
    companion object {
        // Reduced command set offered while the sign-in state blocks playback.
        private val limitedCommands =
            Player.Commands.Builder()
                .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
                .add(Player.COMMAND_GET_TIMELINE)
                .add(Player.COMMAND_GET_METADATA)
                .add(Player.COMMAND_RELEASE)
                .build()
    }

    /**
     * A single snapshot of everything pushed in. Each setter replaces it with a copy, so getState
     * always reads one consistent set of values. This class only reads and writes its value.
     */
    private val state = MutableStateFlow(PlayerState())
    /**
     * Runs on the application looper, so the posted play timeout executes on the same thread as
     * the other player callbacks.
     */
    private val handler = Handler(applicationLooper)
    /**
     * Every call to ensurePlayFuture adds one, and onPlayRequestFinished subtracts one.
     * resetPlayStart sets it back to 0.
     */
    private var pendingCount = 0
    /**
     * Non-null while a stored play request is pending. getPlaceholderState checks it, and
     * resetPlayStart completes it with null and clears it.
     */
    private var playFuture: SettableFuture<Void>? = null
    /**
     * Kept so that resetPlayStart can remove the posted timeout before it fires.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * Set once any request in the current cycle reports STARTED. After that, finishing requests no
     * longer end the placeholder; only a playback change, the timeout or a reset does.
     */
    private var playStarted = false
    /**
     * Track, state and position captured when the first pending play of a cycle began. setPlayback
     * compares each update against it.
     */
    private var startingFrom: StartingFrom? = null
    /**
     * The auth-blocked value last seen by logAuthChange, so only transitions get logged.
     */
    private var signedOut = false

    /**
     * Stores new now-playing data and invalidates state. It notifies onMarksChanged when the marks
     * differ, and it may end a pending play placeholder.
     */
    fun setPlayback(playback: PlaybackStateDto) {
        val previous = state.value.playback
        state.value = state.value.copy(playback = playback)
        invalidateState()
        // previous was read before the overwrite, so the comparison is between the old and new
        // host values.
        if (previous.marksChanged(playback)) {
            onMarksChanged()
        }
        // Any move away from where the pending play started ends the placeholder.
        if (isStartingFromChanged(playback)) {
            resetPlayStart()
        }
    }

    fun setQueue(queue: QueueDto) {
        state.value = state.value.copy(queue = queue)
        invalidateState()
    }

    /**
     * hadSessionContent is captured on the transition into a blocked status and kept while the
     * status stays blocked, for example NOT_SIGNED_IN followed by NO_CORE. It is cleared to false
     * once unblocked. It decides whether toAuthPlaybackError reports an error.
     */
    fun setAuthStatus(status: CarConnectionStatus) {
        val current = state.value
        val hadSessionContent = if (status.isAuthBlocked) {
            if (current.authStatus.isAuthBlocked) {
                current.hadSessionContent
            } else {
                hasSessionContent(current.playback, current.queue)
            }
        } else {
            false
        }
        state.value = current.copy(
            authStatus = status,
            hadSessionContent = hadSessionContent,
        )
        // A blocked status withdraws the play commands, so any pending placeholder is completed
        // now rather than waiting for the timeout.
        if (status.isAuthBlocked) {
            resetPlayStart()
        }
        invalidateState()
    }

    /**
     * True if the queue has items or the playback names either a queue item or a track.
     */
    private fun hasSessionContent(
        playback: PlaybackStateDto?,
        queue: QueueDto?,
    ): Boolean = queue?.items?.isNotEmpty() == true ||
        playback?.queueItemId != null ||
        playback?.trackId != null

    /** Sets the localized UI copy; the first strings received are kept. */
    fun setUiStrings(strings: UiStringsDto) {
        val current = state.value
        state.value = current.copy(uiStrings = current.uiStrings ?: strings)
        // Once strings are stored, the copy equals the current snapshot, so no redundant
        // invalidation is sent.
        if (state.value != current) {
            invalidateState()
        }
    }

    /**
     * Both delegate to media helpers with the current playback, which may still be null.
     */
    fun currentRadioState() = radioStateOf(state.value.playback)

    fun currentFavoriteState() = favoriteStateOf(state.value.playback)

    fun hasUiStrings(): Boolean = state.value.uiStrings != null

    /**
     * Asks the base player to call getState again without changing the snapshot.
     */
    fun refreshState() {
        invalidateState()
    }

    /**
     * Rebuilt from the snapshot on every call; nothing is cached.
     */
    override fun getState(): State {
        return state.value.buildPlayerState()
    }

    /**
     * SimpleBasePlayer uses this while a handler future is pending. The suggested state is
     * returned unchanged unless a stored play is pending and the suggestion is to play.
     */
    override fun getPlaceholderState(suggestedPlaceholderState: State): State {
        if (playFuture == null) {
            return suggestedPlaceholderState
        }
        if (!suggestedPlaceholderState.playWhenReady) {
            return suggestedPlaceholderState
        }
        // While a play request is pending, show a loading state instead of the old one.
        val builder = suggestedPlaceholderState.buildUpon()
            .setPlaybackState(Player.STATE_BUFFERING)
            .setIsLoading(true)
            .setPlayerError(null)
        // Media3 rejects a buffering state with an empty playlist, so a blank starting item is
        // inserted at index 0 and position 0.
        if (suggestedPlaceholderState.playlist.isEmpty()) {
            builder.setPlaylist(listOf(buildStartingItem()))
                .setCurrentMediaItemIndex(0)
                .setContentPositionMs(0L)
        }
        return builder.build()
    }

    /**
     * The error is resolved first because any error forces STATE_IDLE, and the playback state in
     * turn decides whether a single now-playing item is built.
     */
    private fun PlayerState.buildPlayerState(): State {
        val playback = playback
        val queue = queue
        val authBlocked = authStatus.isAuthBlocked
        logAuthChange(authBlocked)

        // When blocked with content, the auth error wins. When blocked without content, both the
        // auth error and the host error are suppressed. When unblocked, the host error, if any, is
        // used.
        val playbackError = toAuthPlaybackError() ?: playback?.error?.takeUnless { authBlocked }

        val playerError = playbackError?.toPlaybackException()
        val (playbackState, playWhenReady) = toPlaybackState(
            playback = playback,
            playerError = playerError,
        )
        val playlist = buildPlaylist(
            playback = playback,
            queue = queue,
            playbackState = playbackState,
        )
        // An empty playlist has no valid index, so 0 is used. Otherwise the queue index is clamped
        // to the built list.
        val currentIndex = when {
            playlist.isEmpty() -> 0
            else -> currentQueueIndex(queue, playlist.size)
        }

        val commands = if (authBlocked) {
            limitedCommands
        } else {
            buildCommands(
                playback = playback,
                queue = queue,
                playlistSize = playlist.size,
                currentIndex = currentIndex,
            )
        }

        // The play-when-ready reason is remote because every change comes from the host. A speed
        // of 1 matches the extrapolation speed in buildContentPosition.
        return State.Builder()
            .setAvailableCommands(commands)
            .setPlaybackState(playbackState)
            .setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
            .setShuffleModeEnabled(playback?.shuffleMode == ShuffleMode.ON)
            .setRepeatMode(playback?.repeatMode.toPlayerRepeatMode())
            .setPlaybackParameters(PlaybackParameters(1f))
            .setIsLoading(playbackState == Player.STATE_BUFFERING)
            .setPlayerError(playerError)
            .apply {
                // Positions are only set alongside items; an empty playlist keeps the builder
                // defaults.
                if (playlist.isNotEmpty()) {
                    setPlaylist(playlist)
                        .setCurrentMediaItemIndex(currentIndex)
                        .setContentPositionMs(buildContentPosition(playback, playbackState, playWhenReady))
                        .setContentBufferedPositionMs(buildBufferedPosition(playback))
                }
            }
            .build()
    }

    /**
     * Runs during state building and updates signedOut even when no logger is present. The
     * signInError field reports hadSessionContent.
     */
    private fun PlayerState.logAuthChange(authBlocked: Boolean) {
        if (authBlocked != signedOut) {
            signedOut = authBlocked
            logger?.info(
                "playback",
                if (authBlocked) {
                    "signed out: authStatus=$authStatus, " +
                        "signInError=$hadSessionContent, " +
                        "hasLocalizedCopy=${uiStrings != null}"
                } else {
                    "signed in: authStatus=$authStatus, playback commands restored"
                },
            )
        }
    }

    private data class StartingFrom(val trackId: String?, val state: PlaybackState?, val positionMs: Long)

    /**
     * Example: the play started from track A, PAUSED, at 30000 ms. Track A PLAYING counts as
     * changed because the state differs. Track A PAUSED at 29000 counts as changed because the
     * position went back. Track A PAUSED at 31000 does not count as changed.
     */
    private fun isStartingFromChanged(playback: PlaybackStateDto): Boolean {
        val from = startingFrom ?: return true
        if (playback.trackId != from.trackId) return true
        if (playback.state != from.state) return true
        return playback.positionMs < from.positionMs
    }

    /**
     * Uses the host's display message, no cause, the mapped error code, and extras that may carry
     * the sign-in resolution intent.
     */
    private fun AndroidAutoError.toPlaybackException(): PlaybackException =
        PlaybackException(displayMessage, null, code.toErrorCode(), buildExtras())

    /**
     * The three sign-in failures share the authentication-expired code, separate from the network
     * and remote codes.
     */
    private fun AndroidAutoErrorCode.toErrorCode(): Int =
        when (this) {
            AndroidAutoErrorCode.OFFLINE,
            AndroidAutoErrorCode.CONNECTING,
            -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            AndroidAutoErrorCode.NOT_FOUND -> PlaybackException.ERROR_CODE_REMOTE_ERROR
            AndroidAutoErrorCode.NOT_AUTHENTICATED,
            AndroidAutoErrorCode.NO_CORE,
            AndroidAutoErrorCode.NO_PROFILE,
            -> PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED
            AndroidAutoErrorCode.BROWSE_FAILED,
            AndroidAutoErrorCode.PLAYBACK_REJECTED,
            AndroidAutoErrorCode.SEARCH_UNAVAILABLE,
            AndroidAutoErrorCode.UNKNOWN,
            -> PlaybackException.ERROR_CODE_UNSPECIFIED
        }

    // Lets the car offer the sign-in activity as the error's resolution.
    private fun buildExtras(): Bundle {
        val extras = Bundle()
        // Without a resolution intent, the bundle is sent empty.
        errorResolution?.let {
            extras.putParcelable(MediaConstants.EXTRAS_KEY_ERROR_RESOLUTION_ACTION_INTENT_COMPAT, it)
        }
        return extras
    }

    /**
     * The base commands are always offered. Seeking within an item needs a current item and a
     * known duration. Jumping to an item needs real queue items, not only a synthesized
     * now-playing item. Next needs the host's permission, and previous only needs a current item.
     */
    private fun buildCommands(
        playback: PlaybackStateDto?,
        queue: QueueDto?,
        playlistSize: Int,
        currentIndex: Int,
    ): Commands {
        val hasCurrent = playlistSize > 0
        val hasQueueItems = queue?.items?.isNotEmpty() == true

        val nextAllowed = hasCurrent && playback?.nextAllowed == true
        val previousAllowed = hasCurrent
        val seekable = hasCurrent && playback?.durationMs != null

        return Commands.Builder()
            .add(Player.COMMAND_PLAY_PAUSE)
            .add(Player.COMMAND_SET_MEDIA_ITEM)
            .add(Player.COMMAND_SET_SHUFFLE_MODE)
            .add(Player.COMMAND_SET_REPEAT_MODE)
            .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
            .add(Player.COMMAND_GET_TIMELINE)
            .add(Player.COMMAND_GET_METADATA)
            .add(Player.COMMAND_RELEASE)
            .addIf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, seekable)
            .addIf(Player.COMMAND_SEEK_TO_MEDIA_ITEM, hasQueueItems)
            .addIf(Player.COMMAND_SEEK_TO_NEXT, nextAllowed)
            .addIf(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, nextAllowed)
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS, previousAllowed)
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, previousAllowed)
            .build()
    }

    /**
     * Queue items take precedence, and only the current one is enriched with playback metadata.
     * Without a queue, a single now-playing item is built unless playback is null or idle. Idle
     * with an empty list keeps the Media3 state valid.
     */
    private fun buildPlaylist(
        playback: PlaybackStateDto?,
        queue: QueueDto?,
        playbackState: Int,
    ): List<MediaItemData> {
        val queueItems = queue?.items.orEmpty()
        if (queueItems.isNotEmpty()) {
            val currentIndex = currentQueueIndex(queue, queueItems.size)
            return queueItems.mapIndexed { index, item ->
                if (index == currentIndex) {
                    item.buildCurrentMediaItem(playback)
                } else {
                    item.buildQueueItem()
                }
            }
        }
        return when {
            playback == null || playbackState == Player.STATE_IDLE -> emptyList()
            else -> listOf(playback.buildCurrentItem())
        }
    }

    /**
     * size must be at least 1, because coerceIn(0, -1) throws; both callers check for emptiness
     * first. Examples: a null index gives 0, -2 gives 0, and 7 with size 5 gives 4.
     */
    private fun currentQueueIndex(queue: QueueDto?, size: Int): Int {
        val index = queue?.currentIndex?.toInt() ?: 0
        return index.coerceIn(0, size - 1)
    }

    /**
     * Non-null playback title, artist and artwork override the queue's values. Album and rating
     * come only from playback. The uid stays the queue item id so it matches its queue position.
     */
    private fun QueueItemDto.buildCurrentMediaItem(playback: PlaybackStateDto?): MediaItemData {
        val title = playback?.title ?: title
        val artist = playback?.artist ?: artist
        val artworkUri = playback?.artworkUri ?: artworkUri
        return MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(playback?.albumTitle)
            .setArtworkUri(artworkUri.toArtworkUri())
            .setUserRating(userRatingOf(playback))
            .build()
            .let { metadata ->
                buildMediaItemData(
                    uid = queueItemId,
                    metadata = metadata,
                    durationUs = playback?.durationMs.toTimeUs(),
                )
            }
    }

    /**
     * Non-current items carry no duration, so buildMediaItemData marks them as not seekable.
     */
    private fun QueueItemDto.buildQueueItem(): MediaItemData {
        val metadata =
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri(artworkUri.toArtworkUri())
                .build()
        return buildMediaItemData(
            uid = queueItemId,
            metadata = metadata,
            durationUs = C.TIME_UNSET,
        )
    }

    /**
     * The uid falls back from the queue item id to the track id, and then to a fixed id when both
     * are missing.
     */
    private fun PlaybackStateDto.buildCurrentItem(): MediaItemData {
        val metadata =
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(albumTitle)
                .setArtworkUri(artworkUri.toArtworkUri())
                .setUserRating(userRatingOf(this))
                .build()
        return buildMediaItemData(
            uid = queueItemId ?: trackId ?: "roon:now-playing",
            metadata = metadata,
            durationUs = durationMs.toTimeUs(),
        )
    }

    /**
     * Blank metadata with a fixed uid, shown only in the pending-play placeholder.
     */
    private fun buildStartingItem(): MediaItemData {
        val metadata = MediaMetadata.Builder().build()
        return buildMediaItemData(
            uid = "roon:starting",
            metadata = metadata,
            durationUs = C.TIME_UNSET,
        )
    }

    /**
     * The uid doubles as the media id. The item is seekable exactly when the duration is known.
     */
    private fun buildMediaItemData(uid: String, metadata: MediaMetadata, durationUs: Long): MediaItemData =
        MediaItemData.Builder(uid)
            .setMediaItem(
                MediaItem.Builder()
                    .setMediaId(uid)
                    .setMediaMetadata(metadata)
                    .build(),
            )
            .setMediaMetadata(metadata)
            .setDurationUs(durationUs)
            .setIsSeekable(durationUs != C.TIME_UNSET)
            .build()

    /**
     * null becomes C.TIME_UNSET; for example, 1500 ms becomes 1_500_000 µs.
     */
    private fun Long?.toTimeUs(): Long = this?.let { Util.msToUs(it) } ?: C.TIME_UNSET

    /**
     * A null or blank value gives no artwork. Otherwise ArtworkContentProvider builds a URI for
     * the now-playing surface using this package name.
     */
    private fun String?.toArtworkUri(): Uri? =
        this
            ?.takeIf { it.isNotBlank() }
            ?.let { ArtworkContentProvider.buildUri(it, packageName, 512, surface = ArtworkSurface.NOW_PLAYING) }

    /**
     * Conditions are checked in order, so an error outranks any host state. Host states other than
     * loading, playing and paused map to idle.
     */
    private fun toPlaybackState(
        playback: PlaybackStateDto?,
        playerError: PlaybackException?,
    ): Pair<Int, Boolean> = when {
        playerError != null -> Player.STATE_IDLE to false
        playback?.state == PlaybackState.LOADING -> Player.STATE_BUFFERING to true
        playback?.state == PlaybackState.PLAYING -> Player.STATE_READY to true
        playback?.state == PlaybackState.PAUSED -> Player.STATE_READY to false
        else -> Player.STATE_IDLE to false
    }

    /**
     * The position advances on the car's clock only while ready and playing. For example, 60000 ms
     * reported while playing reads about 62000 two seconds later; otherwise the position is
     * frozen.
     */
    private fun buildContentPosition(
        playback: PlaybackStateDto?,
        playbackState: Int,
        playWhenReady: Boolean,
    ): PositionSupplier {
        val positionMs = playback?.positionMs ?: 0L
        return if (playWhenReady && playbackState == Player.STATE_READY) {
            PositionSupplier.getExtrapolating(positionMs, 1f)
        } else {
            PositionSupplier.getConstant(positionMs)
        }
    }

    /**
     * A host-reported buffered position is used when present; otherwise fullyBufferedPosition
     * estimates it.
     */
    private fun buildBufferedPosition(playback: PlaybackStateDto?): PositionSupplier {
        if (playback == null) {
            return PositionSupplier.getConstant(0L)
        }
        return PositionSupplier.getConstant(playback.bufferedPositionMs ?: fullyBufferedPosition(playback))
    }

    /**
     * Example: downloaded, with duration 200000 and position 50000, gives 200000. Not downloaded,
     * or no duration, gives 50000. A position past the duration wins through maxOf.
     */
    private fun fullyBufferedPosition(playback: PlaybackStateDto): Long {
        val durationMs = playback.durationMs
        if (!playback.isDownloaded || durationMs == null) {
            return playback.positionMs
        }
        return maxOf(durationMs, playback.positionMs)
    }

    /**
     * Any value other than one or all maps to off.
     */
    private fun toRepeatMode(repeatMode: Int) =
        when (repeatMode) {
            Player.REPEAT_MODE_ONE -> RepeatMode.ONE
            Player.REPEAT_MODE_ALL -> RepeatMode.ALL
            else -> RepeatMode.OFF
        }

    private fun RepeatMode?.toPlayerRepeatMode(): Int =
        when (this) {
            RepeatMode.ONE -> Player.REPEAT_MODE_ONE
            RepeatMode.ALL -> Player.REPEAT_MODE_ALL
            RepeatMode.OFF, null -> Player.REPEAT_MODE_OFF
        }

    /**
     * Null when there is no queue or the index is outside it.
     */
    private fun getMediaIdAt(index: Int): String? =
        state.value.queue?.items?.getOrNull(index)?.queueItemId

    /**
     * A command that maps to nothing passes a null action to the forwarder, together with its
     * name.
     */
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        return forwarder.forward(
            commandName(seekCommand),
            block = createCommandAction(mediaItemIndex, positionMs, seekCommand),
        )
    }

    /**
     * A pause is forwarded directly. A play consumes any stored request and returns the
     * placeholder future instead of the forwarded one when a request was stored.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        if (!playWhenReady) {
            return forwarder.forward("pause") { pause() }
        }

        // takeRequest() consumes the stored request, so a browse or search request is played at most
        // once. A later play with nothing stored becomes a plain resume.
        val pending = pendingPlay.takeRequest()

        // Only a pending play request keeps a placeholder future until playback starts.
        val future = if (pending == null) null else ensurePlayFuture()

        var playResult: PlayResult? = null
        // The callback exists only for stored requests, so a plain resume never changes the
        // pending count.
        val onFinished: (() -> Unit)? = future?.let { { onPlayRequestFinished(it, playResult) } }

        // playResult is captured by reference. onFinished reads whatever the forwarded
        // action has assigned by the time the callback runs, and null means a plain play.
        val forwarded = forwarder.forward(pending.actionName(), onFinished) {
            playResult = when (pending) {
                null -> {
                    play()
                    null
                }
                is Request.ByIdRequest -> playMediaId(pending.mediaId, null)
                is Request.SearchRequest -> playFromSearch(SearchQuery(pending.query))
            }
        }
        // While this future is incomplete, the base player keeps using getPlaceholderState;
        // resetPlayStart completes it.
        return future ?: forwarded
    }

    /**
     * Each call increments pendingCount, even when a future already exists. Only the first call of
     * a cycle creates the future, snapshots startingFrom and posts the 15-second timeout. A second
     * request joins that future with a count of 2.
     */
    private fun ensurePlayFuture(): SettableFuture<Void> = pendingCount++.let { playFuture ?: run {
        SettableFuture.create<Void>().also {
            playFuture = it
            startingFrom = state.value.playback.let { playback ->
                StartingFrom(playback?.trackId, playback?.state, playback?.positionMs ?: 0L)
            }
            timeoutRunnable = Runnable { clearIfCurrent(it) }
            handler.postDelayed(timeoutRunnable!!, 15_000)
        }
    }}

    /**
     * A finish from an earlier cycle's future is ignored. Example: with two pending requests and
     * no start, the first finish leaves a count of 1 and the second reaches 0 and resets. If
     * either reported STARTED, the placeholder waits for a playback change or the timeout.
     */
    private fun onPlayRequestFinished(future: SettableFuture<Void>, playResult: PlayResult?) {
        if (playFuture != future) {
            return
        }
        if (playResult == PlayResult.STARTED) {
            playStarted = true
        }
        pendingCount--
        if (pendingCount <= 0 && !playStarted) {
            resetPlayStart()
        }
    }

    /**
     * The timeout only resets if its own future is still the current one.
     */
    private fun clearIfCurrent(future: SettableFuture<Void>) {
        if (playFuture == future) {
            resetPlayStart()
        }
    }

    /**
     * Clears the cycle's counters and snapshot and removes the timeout. It then completes the
     * future, which lets the base player drop the placeholder.
     */
    private fun resetPlayStart() {
        pendingCount = 0
        startingFrom = null
        playStarted = false
        timeoutRunnable?.let(handler::removeCallbacks)
        timeoutRunnable = null
        playFuture?.set(null)
        playFuture = null
    }

    /**
     * Example: SEEK_TO_MEDIA_ITEM at index 3 seeks to queue item 3's id, while an index past the
     * queue gives null. Seeking within the current item goes through createSeekAction.
     */
    private fun createCommandAction(
        mediaItemIndex: Int,
        positionMs: Long,
        command: Int,
    ): (suspend BridgeApi.() -> Unit)? {
        // Previous is sent whatever the index. Next with an unset index still maps to next,
        // and any other command with an unset index does nothing.
        if (command.isPreviousCommand) {
            return { previous() }
        }
        if (mediaItemIndex == C.INDEX_UNSET) {
            if (command.isNextCommand) {
                return { next() }
            }
            return null
        }
        return when (command) {
            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> createSeekAction(positionMs)
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            -> {
                val action: suspend BridgeApi.() -> Unit = { next() }
                action
            }
            Player.COMMAND_SEEK_TO_MEDIA_ITEM -> {
                val mediaItemId = getMediaIdAt(mediaItemIndex) ?: return null
                val action: suspend BridgeApi.() -> Unit = { seekToMediaItem(mediaItemId) }
                action
            }
            else -> null
        }
    }

    /**
     * Examples: C.TIME_UNSET becomes 0, -500 becomes 0, and 42000 stays 42000.
     */
    private fun createSeekAction(positionMs: Long): suspend BridgeApi.() -> Unit {
        val clampedMs = if (positionMs == C.TIME_UNSET) 0L else positionMs.coerceAtLeast(0L)
        return { seekTo(clampedMs) }
    }

    /**
     * The label passed with each forwarded seek. Seeking within the current item is tested first.
     */
    private fun commandName(command: Int): String =
        when {
            command == Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> "seekTo"
            command.isPreviousCommand -> "previous"
            command.isNextCommand -> "next"
            command == Player.COMMAND_SEEK_TO_MEDIA_ITEM -> "seekToMediaItem"
            else -> "seek"
        }

    /**
     * Both next variants are treated alike by commandName and createCommandAction.
     */
    private val Int.isNextCommand: Boolean
        get() =
            when (this) {
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                -> true
                else -> false
            }

    private val Int.isPreviousCommand: Boolean
        get() =
            when (this) {
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                -> true
                else -> false
            }

    /**
     * The forwarded future is not returned, and the shown state only changes when the host pushes
     * new playback.
     */
    override fun setFavorite(favorite: Boolean) {
        forwarder.forward("setFavorite") { setFavorite(favorite) }
    }

    override fun setRadio(radio: Boolean) {
        forwarder.forward("setRadio") { setRadioMode(if (radio) RadioMode.ON else RadioMode.OFF) }
    }

    /**
     * The when is exhaustive, so every new status must be classed as blocked or not.
     */
    private val CarConnectionStatus.isAuthBlocked: Boolean
        get() = when (this) {
            CarConnectionStatus.STARTING,
            CarConnectionStatus.CONNECTING,
            CarConnectionStatus.ONLINE,
            CarConnectionStatus.CHOSEN_OFFLINE,
            -> false
            CarConnectionStatus.NOT_SIGNED_IN,
            CarConnectionStatus.NO_CORE,
            CarConnectionStatus.NO_PROFILE,
            -> true
        }

    /**
     * Reports an error only if content existed when sign-in was lost. The message is null until UI
     * strings arrive.
     */
    private fun PlayerState.toAuthPlaybackError(): AndroidAutoError? {
        if (!hadSessionContent) return null
        return when (authStatus) {
            CarConnectionStatus.NOT_SIGNED_IN -> AndroidAutoError(
                code = AndroidAutoErrorCode.NOT_AUTHENTICATED,
                displayMessage = uiStrings?.notLoggedIn,
            )

            CarConnectionStatus.NO_CORE -> AndroidAutoError(
                code = AndroidAutoErrorCode.NO_CORE,
                displayMessage = uiStrings?.noRoonServer,
            )

            CarConnectionStatus.NO_PROFILE -> AndroidAutoError(
                code = AndroidAutoErrorCode.NO_PROFILE,
                displayMessage = uiStrings?.profileNotSelected,
            )

            else -> null
        }
    }

    /**
     * The defaults describe a STARTING status, which is not blocked, with nothing received yet.
     */
    private data class PlayerState(
        val playback: PlaybackStateDto? = null,
        val queue: QueueDto? = null,
        val authStatus: CarConnectionStatus = CarConnectionStatus.STARTING,
        val uiStrings: UiStringsDto? = null,
        val hadSessionContent: Boolean = false,
    ) {
        override fun toString(): String =
            "RoonPlayerState(playback=$playback, queue=$queue, authStatus=$authStatus, " +
                "uiStrings=$uiStrings, hadSessionContent=$hadSessionContent)"
    }

    /**
     * Completes at once; nothing is forwarded to the host.
     */
    override fun handleStop(): ListenableFuture<*> =
        Futures.immediateVoidFuture()

    /**
     * Release drops any pending placeholder and its timeout, like prepare.
     */
    override fun handleRelease(): ListenableFuture<*> {
        resetPlayStart()
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        // Fresh attempt: forget any pending play start.
        resetPlayStart()
        return Futures.immediateVoidFuture()
    }

    /**
     * The future completes at once, and the next getState still shows the host's queue.
     */
    override fun handleSetMediaItems(
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<*> {
        // The queue is managed by the host; requested items are ignored.
        return Futures.immediateVoidFuture()
    }

    /**
     * Both are forwarded without a local state change; the shown value follows the host's next
     * playback update.
     */
    override fun handleSetShuffleModeEnabled(shuffleModeEnabled: Boolean): ListenableFuture<*> =
        forwarder.forward("setShuffle") { setShuffleMode(if (shuffleModeEnabled) ShuffleMode.ON else ShuffleMode.OFF) }

    override fun handleSetRepeatMode(repeatMode: Int): ListenableFuture<*> =
        forwarder.forward("setRepeatMode") { setRepeatMode(toRepeatMode(repeatMode)) }

    /**
     * Mirrors the branches in handleSetPlayWhenReady, so each forwarded action is labelled by the
     * request it runs.
     */
    private fun Request?.actionName(): String = when (this) {
        is Request.ByIdRequest -> "playMediaId"
        is Request.SearchRequest -> "playFromSearch"
        null -> "play"
    }
}
