package com.belvolix.androidauto.roon_android_auto_native

import android.util.Log
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidauto.pigeon.BridgeApi
import java.util.concurrent.CancellationException

/**
 * Forwards MediaSession commands to the Dart layer without waiting for them.
 *
 * Each command runs in its own coroutine on [scope]. Failures are logged to
 * logcat and to [aaLog]; nothing is queued or retried. A channel error means
 * no Dart listener answered; any other exception is reported as a bridge
 * failure.
 */
internal class CommandForwarder(
    private val bridge: BridgeApi,
    private val scope: CoroutineScope,
    private val aaLog: LogReplayBuffer,
) {
    /**
     * Launches [block] against the bridge on [scope]. [onFinished] runs once
     * the command has ended, whether it succeeded, failed or was cancelled.
     *
     * When [block] is null no coroutine is launched. An already completed
     * future is returned in every case.
     */
    fun forward(
        name: String,
        onFinished: (() -> Unit)? = null,
        block: (suspend BridgeApi.() -> Unit)?,
    ): ListenableFuture<Void?> {
        // When block is null, onFinished is also skipped; it only runs for commands that were
        // launched.
        if (block == null) return Futures.immediateVoidFuture()
        scope.launch {
            try {
                bridge.block()
            } catch (e: CancellationException) {
                // Cancellation propagates to the scope
                throw e
            } catch (e: Exception) {
                // Only Exception is caught here, so an Error still propagates to the scope.
                if (BridgeAdapter.isChannelError(e)) {
                    // No Dart listener answered the channel
                    Log.w(TAG, "Android Auto $name went unanswered")
                    aaLog.warn("playback", "$name -> no Dart listener")
                } else {
                    // Any other failure while delivering the command
                    Log.w(TAG, "Android Auto $name was not delivered", e)
                    aaLog.warn("playback", "$name -> bridge failure")
                }
            } finally {
                // Runs from finally, so it also fires after a cancellation has been rethrown.
                onFinished?.invoke()
            }
        }
        // This future is already complete before the coroutine runs, so callers never learn
        // whether the command reached Dart.
        return Futures.immediateVoidFuture()
    }

    companion object {
        private const val TAG = "CommandForwarder"
    }
}
