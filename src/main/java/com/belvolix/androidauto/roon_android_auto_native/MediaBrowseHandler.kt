/*
 * Answers Media3 library browse and search requests by calling the Dart bridge, and returns
 * ListenableFuture results. Every public method goes through launchAsync, which creates a
 * SettableFuture and hands a start action to the readiness gate. When that action runs,
 * launchBrowse launches a coroutine in the shared scope that calls the bridge, maps the DTOs
 * through BrowseMapper and completes the future. Failures complete the future with ERROR_IO, and a
 * cancelled coroutine cancels the future. A cancelled future withdraws its pending start from the
 * gate, and the gate is closed once the scope's Job completes.
 */
package com.belvolix.androidauto.roon_android_auto_native

import androidauto.pigeon.AndroidAutoErrorCode
import androidauto.pigeon.BridgeApi
import androidauto.pigeon.ChildrenStyle
import androidauto.pigeon.ChildrenResult
import androidauto.pigeon.MediaItemDto
import androidauto.pigeon.MediaItemType
import androidauto.pigeon.PageRequest
import androidauto.pigeon.ReadinessGate
import androidauto.pigeon.SearchQuery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

import androidx.media3.common.MediaItem

import com.google.common.collect.ImmutableList

import android.util.Log

import androidx.media3.session.LibraryResult
import androidx.media3.session.SessionError

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

/** Answers Android Auto browse and search requests through the Dart bridge. */
internal class MediaBrowseHandler(
  private val bridge: BridgeApi,
  private val scope: CoroutineScope,
  private val packageName: String,
  private val aaLog: LogReplayBuffer,
  private val readinessGate: ReadinessGate,
) {
  /**
   * A scope without a Job skips this, and its gate is never closed here.
   */
  init {
    scope.coroutineContext[Job]?.invokeOnCompletion { readinessGate.close() }
  }

  /**
   * search and searchResults send the same query with the other fields null. searchResults answers
   * only the page asked for, cut from Dart's list, since the query carries no page.
   */
  fun search(query: String): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = searchRequest("search", query, SearchQuery(query, null, null))

  /**
   * Page 2 with pageSize 10 drops the first 20 items and keeps up to 10, which are items 20 to 29.
   * A page past the end yields an empty list.
   */
  fun searchResults(query: String, page: Int, pageSize: Int): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
    searchRequest("searchResults", query, SearchQuery(query, null, null)) { it.drop(page * pageSize).take(pageSize) }

  fun browseChildren(mediaId: String, page: Int, pageSize: Int): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
    launchAsync("children ${mediaId.stripQuery()}", { items -> "${items.size} items" }) { api ->
      // The session refuses a page longer than pageSize, so Dart is asked for this page only.
      val result = api.getChildren(mediaId, PageRequest(page.toLong() * pageSize, pageSize.toLong()))
      // Only the root goes through the sign-in notice check; other ids are mapped with mediaId as
      // the parent.
      if (mediaId == "roon://root") result.toBrowseResult() else BrowseMapper.instance.toItemsResult(result, packageName, mediaId)
    }

  private fun ChildrenResult.toBrowseResult(): LibraryResult<ImmutableList<MediaItem>> {
    // A notice is shown only for an auth-type error with a non-blank message. Other errors and
    // blank messages fall through to normal mapping.
    val signInMessage = error?.takeIf { it.code.isAuthError() }?.message?.ifBlank { null }
    if (signInMessage != null) {
      aaLog.debug("browse", "root sign-in error shown as a notice row")
      return signInMessageResult(signInMessage)
    }
    return BrowseMapper.instance.toItemsResult(this, packageName, "roon://root")
  }

  /**
   * The message is returned as a successful one-item list under a fixed id, not as an error
   * result.
   */
  private fun signInMessageResult(message: String): LibraryResult<ImmutableList<MediaItem>> =
    LibraryResult.ofItemList(
      ImmutableList.of(
        BrowseMapper.instance.toMediaItem(
          MediaItemDto(
            mediaId = "roon://structural-state",
            title = message,
            isBrowsable = true,
            isPlayable = false,
            mediaType = MediaItemType.FOLDER,
            childrenStyle = ChildrenStyle.LIST,
          ),
          packageName,
          null,
        )
      ),
      null,
    )

  private fun searchRequest(
    operation: String,
    query: String,
    request: SearchQuery,
    pageOf: (List<MediaItemDto>) -> List<MediaItemDto> = { it },
  ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
    launchAsync("$operation len=${query.length}", { results -> "${results.size} results" }) { api ->
      val result = api.search(request)
      // The page is cut before mapping; the default pageOf keeps every item.
      BrowseMapper.instance.toListResult(result.copy(items = pageOf(result.items)), packageName)
    }

  private fun launchAsync(
    operation: String,
    describe: (ImmutableList<MediaItem>) -> String,
    block: suspend (BridgeApi) -> LibraryResult<ImmutableList<MediaItem>>,
  ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
    val job = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
    // If the scope is no longer active, the future is returned already cancelled and never reaches
    // the gate.
    if (!scope.isActive) {
      job.cancel(false)
      return job
    }
    // The same lambda object is passed to the gate and later to removeByStart.
    val start = { launchBrowse(block, job, operation, describe) }
    // A request the gate does not take is answered with an I/O error right away.
    if (!readinessGate.awaitReady(start, cancel = { job.cancel(false) })) {
      job.set(LibraryResult.ofError(SessionError.ERROR_IO))
    }
    // A request cancelled while still waiting is taken back from the gate.
    job.addListener(Runnable { if (job.isCancelled) readinessGate.removeByStart(start) }, Runnable::run)
    return job
  }

  private fun launchBrowse(
    block: suspend (BridgeApi) -> LibraryResult<ImmutableList<MediaItem>>,
    job: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    operation: String,
    describe: (ImmutableList<MediaItem>) -> String,
  ) {
    scope.launch {
      try {
        val result = block(bridge)
        job.set(result)
        aaLog.debug("browse", "$operation -> ${result.describeResult(describe)}")
      } catch (e: CancellationException) {
        job.cancel(false)
        throw e
      } catch (e: Exception) {
        job.set(LibraryResult.ofError(SessionError.ERROR_IO))
        if (BridgeAdapter.isChannelError(e)) {
          Log.w("BrowseForwarder", "Android Auto browse went unanswered; Dart not listening")
          aaLog.warn("browse", "$operation -> no Dart listener")
        } else {
          Log.w("BrowseForwarder", "Android Auto browse request was not answered", e)
          aaLog.warn("browse", "$operation -> bridge failure")
        }
      }
    }.invokeOnCompletion { if (!job.isDone) job.cancel(false) }
  }

  companion object {
    /**
     * Cuts from the first '?' so logs omit the query part. An id without '?' is returned whole.
     */
    private fun String.stripQuery(): String = substringBefore('?')

    private fun LibraryResult<ImmutableList<MediaItem>>.describeResult(describe: (ImmutableList<MediaItem>) -> String): String {
      val value = this.value
      // A success with a value is described by the caller's function; anything else logs as
      // "error" plus the code.
      return if (resultCode == LibraryResult.RESULT_SUCCESS && value != null) describe(value) else "error $resultCode"
    }

    /**
     * These three codes are treated as sign-in problems and shown as a notice at the root.
     */
    private fun AndroidAutoErrorCode.isAuthError(): Boolean = when (this) {
      AndroidAutoErrorCode.NOT_AUTHENTICATED, AndroidAutoErrorCode.NO_CORE, AndroidAutoErrorCode.NO_PROFILE -> true
      else -> false
    }
  }
}
