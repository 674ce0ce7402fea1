/*
 * Turns the callback-based calls into the Dart side into suspend functions. Every BridgeApi method
 * passes its arguments plus the callback to callOnMain, which moves to the main dispatcher, waits
 * for the Result and either returns its value or rethrows its exception to the caller. The
 * companion lets callers such as CommandForwarder tell an unanswered channel apart from other
 * failures.
 */
package com.belvolix.androidauto.roon_android_auto_native

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import androidauto.pigeon.AndroidAutoFlutterApi
import androidauto.pigeon.BridgeApi
import androidauto.pigeon.ChannelException
import androidauto.pigeon.LogEntry
import androidauto.pigeon.ChildrenResult
import androidauto.pigeon.PageRequest
import androidauto.pigeon.PlayRequest
import androidauto.pigeon.PlayResult
import androidauto.pigeon.RadioMode
import androidauto.pigeon.RepeatMode
import androidauto.pigeon.SearchQuery
import androidauto.pigeon.SearchResult
import androidauto.pigeon.ShuffleMode
import androidauto.pigeon.UiStringsDto

/**
 * Implements [BridgeApi] on top of [AndroidAutoFlutterApi].
 *
 * The single [callOnMain] helper hops to the main thread and suspends until
 * the Dart side answers through the callback, so each method on this class
 * stays a one-liner.
 */
internal class BridgeAdapter(private val api: AndroidAutoFlutterApi) : BridgeApi {

    /**
     * Main.immediate runs the block inline when the caller is already on the main thread and
     * dispatches only otherwise; the value comes back after switching to the caller's context
     * again.
     */
    private suspend fun <T> callOnMain(block: ((Result<T>) -> Unit) -> Unit): T = withContext(Dispatchers.Main.immediate) {
        // A failed Result resumes the caller by throwing its exception. If the caller is cancelled
        // first, it receives a CancellationException, and a callback arriving after that is
        // ignored.
        suspendCancellableCoroutine<T> { cont ->
            block { result ->
                cont.resumeWith(result)
            }
        }
    }

    override suspend fun getChildren(parentId: String, request: PageRequest?): ChildrenResult =
        callOnMain { api.getChildren(parentId, request, it) }

    override suspend fun search(query: SearchQuery): SearchResult =
        callOnMain { api.search(query, it) }

    override suspend fun playMediaId(mediaId: String, request: PlayRequest?): PlayResult =
        callOnMain { api.playMediaId(mediaId, request, it) }

    override suspend fun playFromSearch(query: SearchQuery): PlayResult =
        callOnMain { api.playFromSearch(query, it) }

    override suspend fun play() {
        // The explicit Unit type is needed because a block-bodied function gives callOnMain no
        // expected type to infer T from; the same holds for each Unit method below.
        callOnMain<Unit> { api.play(it) }
    }

    override suspend fun pause() {
        callOnMain<Unit> { api.pause(it) }
    }

    override suspend fun next() {
        callOnMain<Unit> { api.next(it) }
    }

    override suspend fun previous() {
        callOnMain<Unit> { api.previous(it) }
    }

    override suspend fun setFavorite(favorite: Boolean) {
        callOnMain<Unit> { api.setFavorite(favorite, it) }
    }

    override suspend fun setRadioMode(mode: RadioMode) {
        callOnMain<Unit> { api.setRadioMode(mode, it) }
    }

    override suspend fun setShuffleMode(mode: ShuffleMode) {
        callOnMain<Unit> { api.setShuffleMode(mode, it) }
    }

    override suspend fun setRepeatMode(mode: RepeatMode) {
        callOnMain<Unit> { api.setRepeatMode(mode, it) }
    }

    override suspend fun seekTo(positionMs: Long) {
        callOnMain<Unit> { api.seekTo(positionMs, it) }
    }

    override suspend fun seekToMediaItem(mediaId: String) {
        callOnMain<Unit> { api.seekToMediaItem(mediaId, it) }
    }

    override suspend fun requestPlaybackResync() {
        callOnMain<Unit> { api.requestPlaybackResync(it) }
    }

    /**
     * T is ByteArray? here, so a null answer from Dart is returned as null rather than treated as
     * a failure.
     */
    override suspend fun resolveArtwork(artworkKey: String, size: Long): ByteArray? =
        callOnMain { api.resolveArtwork(artworkKey, size, it) }

    override suspend fun sendLog(logEntry: LogEntry) {
        callOnMain<Unit> { api.sendLog(logEntry, it) }
    }

    override suspend fun fetchUiStrings(): UiStringsDto =
        callOnMain { api.fetchUiStrings(it) }

    /**
     * Dart answers the path of the tile it wrote, or fails with code "notFound" when there is no art.
     */
    override suspend fun materialiseArtwork(src: String, size: Long): String =
        callOnMain { api.materialiseArtwork(src, size, it) }

    /**
     * Only a ChannelException with code channel-error matches; other codes, such as notFound from
     * materialiseArtwork, give false.
     */
    companion object {
        /** True when no Dart listener answered the channel. */
        fun isChannelError(failure: Throwable) =
            failure is ChannelException && failure.code == "channel-error"
    }
}
