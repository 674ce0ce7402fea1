package com.belvolix.androidauto.roon_android_auto_native

import pigeon.AndroidAutoErrorCode
import pigeon.BridgeApi
import pigeon.BrowseStyle
import androidauto.pigeon.ChildrenResult
import androidauto.pigeon.MediaItemDto
import pigeon.MediaItemKind
import androidauto.pigeon.ReadinessGate
import androidauto.pigeon.SearchQuery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

import p0.B_2

import r2.u_2

import android.util.Log

import t0.E_2

import v2.r_2
import v2.y_2

/** Answers Android Auto browse and search requests through the Dart bridge. */
class MediaBrowseHandler(
  private val bridge: BridgeApi,
  private val scope: CoroutineScope,
  private val packageName: String,
  private val aaLog: LogReplayBuffer,
  private val readinessGate: ReadinessGate,
) {
  /**
   * Closing the gate when the scope's Job completes releases the requests still waiting in it. If
   * the context has no Job, the gate is never closed here.
   */
  init {
    scope.coroutineContext[Job]?.invokeOnCompletion { readinessGate.close() }
  }

  /**
   * search and searchResults send the same query with the other fields null. They differ only in
   * the operation name that gets logged.
   */
  fun search(query: String): r_2<E_2<u_2<B_2>>> = searchRequest("search", query, SearchQuery(query, null, null))

  fun searchResults(query: String): r_2<E_2<u_2<B_2>>> = searchRequest("searchResults", query, SearchQuery(query, null, null))

  fun browseChildren(mediaId: String): r_2<E_2<u_2<B_2>>> =
    launchAsync("children ${mediaId.stripQuery()}", { items -> "${items.size} items" }) { api ->
      val result = api.getChildren(mediaId, null)
      // Only the root request checks for a sign-in error. Every other id goes straight to the item
      // mapping.
      if (mediaId == "roon://root") result.toBrowseResult() else BrowseMapper.toItemsResult(result, packageName, mediaId)
    }

  private fun ChildrenResult.toBrowseResult(): E_2<u_2<B_2>> {
    // The notice row is used only for auth-type codes with a non-blank message. A blank message
    // falls through to normal mapping.
    val signInMessage = error?.takeIf { it.code.isAuthError() }?.message?.ifBlank { null }
    if (signInMessage != null) {
      aaLog.d("browse", "root sign-in error shown as a notice row")
      return signInMessageResult(signInMessage)
    }
    return BrowseMapper.toItemsResult(this, packageName, "roon://root")
  }

  private fun signInMessageResult(message: String): E_2<u_2<B_2>> =
    E_2.i(
      u_2.E(
        BrowseMapper.toMediaItem(
          MediaItemDto(
            id = "roon://structural-state",
            title = message,
            browsable = true,
            playable = false,
            kind = MediaItemKind.FOLDER,
            style = BrowseStyle.LIST,
          ),
          packageName,
        )
      ),
      null,
    )

  private fun searchRequest(operation: String, query: String, request: SearchQuery): r_2<E_2<u_2<B_2>>> =
    launchAsync("$operation len=${query.length}", { results -> "${results.size} results" }) { api ->
      BrowseMapper.toListResult(api.search(request), packageName)
    }

  private fun launchAsync(
    operation: String,
    describe: (u_2<B_2>) -> String,
    block: suspend (BridgeApi) -> E_2<u_2<B_2>>,
  ): r_2<E_2<u_2<B_2>>> {
    val job = y_2.I<E_2<u_2<B_2>>>()
    // A request made after the scope has stopped is cancelled at once and never reaches the gate.
    if (!scope.isActive) {
      job.cancel(false)
      return job
    }
    val launch = { launchBrowse(block, job, operation, describe) }
    // A request the gate does not take is answered with error -5 right away.
    if (!readinessGate.awaitReady(launch, onReleased = { job.cancel(false) })) {
      job.E(E_2.e(-5))
    }
    // A request cancelled while still waiting is taken back from the gate.
    job.e(Runnable { if (job.isCancelled) readinessGate.cancelPending(launch) }, Runnable::run)
    return job
  }

  private fun launchBrowse(
    block: suspend (BridgeApi) -> E_2<u_2<B_2>>,
    job: y_2<E_2<u_2<B_2>>>,
    operation: String,
    describe: (u_2<B_2>) -> String,
  ) {
    scope.launch {
      // The caught CancellationException is the same type coroutine cancellation throws.
      // Rethrowing it lets the cancellation propagate after the request is cancelled.
      try {
        val result = block(bridge)
        job.E(result)
        aaLog.d("browse", "$operation -> ${result.describeResult(describe)}")
      } catch (e: CancellationException) {
        job.cancel(false)
        throw e
      } catch (e: Exception) {
        job.E(E_2.e(-5))
        if (BridgeAdapter.isNoListenerError(e)) {
          Log.w("BrowseForwarder", "Android Auto browse went unanswered; Dart not listening")
          aaLog.w("browse", "$operation -> no Dart listener")
        } else {
          Log.w("BrowseForwarder", "Android Auto browse request was not answered", e)
          aaLog.w("browse", "$operation -> bridge failure")
        }
      }
    }.invokeOnCompletion { if (!job.isDone) job.cancel(false) }
  }

  companion object {
    private fun String.stripQuery(): String = substringBefore('?')

    private fun E_2<u_2<B_2>>.describeResult(describe: (u_2<B_2>) -> String): String {
      val value = c
      return if (a == 0 && value != null) describe(value) else "error $a"
    }

    private fun AndroidAutoErrorCode.isAuthError(): Boolean = when (this) {
      AndroidAutoErrorCode.NOT_AUTHENTICATED, AndroidAutoErrorCode.NO_CORE, AndroidAutoErrorCode.NO_PROFILE -> true
      else -> false
    }
  }
}
