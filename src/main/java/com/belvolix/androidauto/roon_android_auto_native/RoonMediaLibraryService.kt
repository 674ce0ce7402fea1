/*
 * Runs the Android Auto media library service on a Flutter engine it borrows from the host
 * application, and wires a Dart bridge, a player, a browse controller and a media library session
 * together in onCreate. Player and browse events flow back into the session as media button
 * preferences, child-change notifications and forwarded errors. Every teardown path (system
 * destroy, failed create, car disconnect) runs the same ordered sequence through runTeardown. Its
 * Dart steps wait on method-channel replies, and a single static pendingTeardown slot lets the
 * next instance force a stalled step through. The tornDown, stopRequested and destroyRequested
 * flags delay super.onDestroy after a disconnect teardown until both the teardown has finished and
 * the system has called onDestroy.
 */
package com.belvolix.androidauto.roon_android_auto_native

import androidauto.pigeon.AndroidAutoErrorCode
import androidauto.pigeon.AndroidAutoFlutterApi
import androidauto.pigeon.ArtworkRefresher
import androidauto.pigeon.BridgeApi
import androidauto.pigeon.BrowseController
import androidauto.pigeon.ControllerParentMap
import androidauto.pigeon.EngineHost
import androidauto.pigeon.ErrorMapper
import androidauto.pigeon.LogLevel
import androidauto.pigeon.ReadinessGate
import androidauto.pigeon.SessionRegistry

import media.MediaButtonLayout

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import androidx.media3.common.Player

/**
 * Only one instance is reachable through the companion at a time; fields are filled in onCreate
 * and cleared by the teardown steps.
 */
class RoonMediaLibraryService : MediaLibraryService() {

    companion object {
        /**
         * Set true only at the end of a successful onCreate, and set false at the start of every
         * runTeardown, before any Dart reply is awaited.
         */
        var isCreated: Boolean = false
        /**
         * Cleared by markDestroyed only while it still points at that instance, so an older
         * instance's teardown cannot unset a newer one.
         */
        private var instance: RoonMediaLibraryService? = null

        // Step of a teardown still waiting for a reply from Dart; a newer service instance runs it early.
        private var pendingTeardown: (() -> Unit)? = null

        /**
         * Does nothing when no instance finished onCreate or the last one has already been marked
         * destroyed.
         */
        fun carDisconnected() {
            instance?.onCarDisconnected()
        }

        /**
         * The steps run in a fixed order. Logging happens before the scope is cancelled, the
         * session is released before the bridge is withdrawn, and the engine is returned only
         * after the Dart steps finish or are pre-empted. Then stopService and onFinished run.
         */
        fun runTeardown(
            logTeardown: () -> Unit,
            cancelScope: () -> Unit,
            releaseSession: () -> Unit,
            withdrawArtworkBridge: () -> Unit,
            deactivateBrain: (() -> Unit, () -> Unit) -> Unit,
            flushDartLogs: (() -> Unit) -> Unit,
            returnEngine: () -> Unit,
            stopService: () -> Unit,
            onFinished: () -> Unit = {}
        ) {
            isCreated = false
            // A failure to log must not stop the rest of the teardown, so only cancellation
            // propagates.
            try {
                logTeardown()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("RoonMediaLibraryService", "Android Auto teardown line was not logged", e)
            }
            cancelScope()
            releaseSession()
            withdrawArtworkBridge()
            // Shared by both Dart outcomes, so the engine is returned and the service stopped
            // exactly once per pass through whichever path fires.
            val finish = {
                returnEngine()
                stopService()
                onFinished()
            }
            // Dart is deactivated first, then its logs are flushed; a pre-empted deactivate skips the flush.
            deactivateBrain({ flushDartLogs(finish) }, finish)
        }
    }

    /**
     * Records that seedUiStrings was called while a fetch was in flight; a failed fetch uses it to
     * retry once, and a successful one clears it.
     */
    private var refreshPending: Boolean = false
    private var engine: FlutterEngine? = null
    private var engineHost: EngineHost? = null
    /**
     * True only when this instance attached the engine to the service, so returnSharedEngine
     * detaches only what it attached.
     */
    private var engineAttached: Boolean = false
    private var messenger: BinaryMessenger? = null
    private var activationChannel: MethodChannel? = null
    private var logger: LogReplayBuffer? = null
    private var bridge: BridgeApi? = null
    private var tileTracker: ArtworkRefresher? = null
    private var nodeRegistry: ControllerParentMap? = null
    /**
     * Once true, onGetSession refuses every controller, and the library callback sees the value
     * through its lambda.
     */
    private var disconnected: Boolean = false
    /**
     * Set by markDestroyed, which prevents a second teardown from either onDestroy or
     * onCarDisconnected.
     */
    private var tornDown: Boolean = false
    /**
     * Set when a disconnect teardown has finished. Together with destroyRequested it decides when
     * super.onDestroy may run.
     */
    private var stopRequested: Boolean = false
    private var destroyRequested: Boolean = false
    private var libraryCallback: MediaLibraryCallback? = null
    private var librarySession: MediaLibraryService.MediaLibrarySession? = null
    private var playerRef: HostBackedPlayer? = null
    private var browseController: BrowseController? = null
    /**
     * The in-flight UI string fetch, used to merge overlapping seed requests into one.
     */
    private var syncJob: Job? = null
    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings. Main dispatching
     * keeps every coroutine here on the thread that owns the fields. Once cancelled in teardown,
     * the scope accepts no further work.
     */
    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Shuffle and repeat changes change the button layout, so each one rebuilds the media button
     * preferences.
     */
    private val stateListener = object : Player.Listener {
        override fun onRepeatModeChanged(value: Int) {
            refreshMediaButtons()
        }

        override fun onShuffleModeEnabledChanged(enabled: Boolean) {
            refreshMediaButtons()
        }
    }

    /**
     * Empty before the registry exists and after returnSharedEngine clears it.
     */
    val registeredNodes: Set<String>
        get() {
            val registeredNodes = nodeRegistry?.allParentIds()
            return if (registeredNodes != null) registeredNodes else emptySet()
        }

    override fun onCreate() {
        super.onCreate()
        // A teardown step still waiting on a previous instance's Dart reply is forced through
        // here, before this instance acquires the engine, so that instance's return is counted
        // before the engine's user count is read.
        val pending = pendingTeardown
        if (pending != null) {
            pending()
        }
        val host = application as? EngineHost
            ?: throw IllegalStateException("Application must implement EngineHost to host the shared roon_arc engine")
        engineHost = host
        // Read before getEngine. With a count of 0 this instance attaches the engine to itself.
        // With a count of 2 another user already holds it, and attachment is skipped.
        val attachEngine = host.engineUserCount <= 0
        val flutterEngine = host.getEngine()
            ?: throw IllegalStateException("Shared roon_arc engine unavailable; cannot start Android Auto service")
        engine = flutterEngine
        try {
            if (attachEngine) {
                flutterEngine.serviceControlSurface.attachToService(this, null, false)
                engineAttached = true
            }
            val messenger = flutterEngine.dartExecutor.binaryMessenger
            val dartBridge = BridgeAdapter(AndroidAutoFlutterApi(messenger))
            val log = LogReplayBuffer(dartBridge, serviceScope)
            logger = log
            val registry = ControllerParentMap()
            nodeRegistry = registry
            val requestTracker = ReadinessGate(serviceScope, log)
            bridge = dartBridge
            // Published process-wide for other components. withdrawArtworkBridge removes these
            // only while this bridge is still the registered one.
            SessionRegistry.session = dartBridge
            SessionRegistry.aaLog = log
            val tracker = createTileTracker()
            tileTracker = tracker
            SessionRegistry.INSTANCE.coreReachableHook = tracker::addNodes
            SessionRegistry.dartReadyHook = tracker::updateNodes
            val transport = CommandForwarder(dartBridge, serviceScope, log)
            // One slot shared by the player and the library callback, so both see the same pending
            // play request.
            val pendingPlay = PendingRequestSlot(Handler(Looper.getMainLooper()))
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            // Without a launch intent the player gets no session activity.
            val sessionActivity = if (launchIntent != null) {
                PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                null
            }
            // The player receives refreshMediaButtons so its own state changes can rebuild the
            // buttons.
            val player = HostBackedPlayer(
                Looper.getMainLooper(),
                transport,
                packageName,
                pendingPlay,
                sessionActivity,
                log,
                ::refreshMediaButtons
            )
            playerRef = player
            this.messenger = messenger
            // It gets a property reference to librarySession, so it reads the current session each
            // time, including null after release. Its last lambda reruns the UI string seeding.
            val controller = BrowseController(
                player,
                ::librarySession,
                log,
                registry,
                requestTracker,
                ::refreshAfterReconnect
            ) { seedUiStrings(player, dartBridge, log) }
            browseController = controller
            AndroidAutoHostApi.setUp(messenger, controller)
            // activate is sent without waiting for a reply. The stored channel is what makes
            // deactivateDartBrain and flushDartLogs wait on Dart during teardown.
            val channel = MethodChannel(messenger, "com.ralritra.roon/android_auto_v2_activation")
            channel.invokeMethod("activate", null)
            activationChannel = channel
            // Both calls only launch on the Main scope, so their bodies run after onCreate returns
            // control to the main looper.
            startResync(dartBridge, log)
            seedUiStrings(player, dartBridge, log)
            val isAutomotive = packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
            val browseSource = MediaBrowseHandler(dartBridge, serviceScope, packageName, log, requestTracker)
            val callback = MediaLibraryCallback(
                isAutomotive,
                browseSource,
                log,
                pendingPlay,
                registry,
                player,
                ConnectionTracker.getInstance(),
                { disconnected }
            )
            libraryCallback = callback
            // Library errors are replicated in fatal mode. forwardTransientErrors therefore skips
            // the codes that this replicated state already carries.
            val session = MediaLibraryService.MediaLibrarySession.Builder(this, player, callback).setLibraryErrorReplicationMode(MediaLibraryService.MediaLibrarySession.LIBRARY_ERROR_REPLICATION_MODE_FATAL).build()
            librarySession = session
            // Called again here because earlier calls were no-ops while librarySession was null.
            refreshMediaButtons()
            player.addListener(stateListener)
            forwardTransientErrors(controller, session, log)
            // Published only after all wiring succeeds, so carDisconnected cannot reach a
            // half-built instance.
            isCreated = true
            instance = this
            log.info("lifecycle", "service created (engineAttached=" + engineAttached + ", automotive=" + isAutomotive + ")")
        } catch (err: Throwable) {
            onCreateFailed()
            throw err
        }
    }

    /**
     * A channel error is logged as Dart having no state; any other failure is logged as a warning.
     * Neither failure is retried.
     */
    private fun startResync(bridge: BridgeApi, logger: LogReplayBuffer) {
        serviceScope.launch {
            try {
                bridge.requestPlaybackResync()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logResyncFailure(e, logger)
            }
        }
    }

    /**
     * Returns at once when the player already has strings. A call made during an active fetch only
     * sets refreshPending. Example: call A starts a fetch and call B arrives meanwhile. If A
     * fails, one new fetch runs. If A succeeds, the flag is cleared because the strings are now
     * set.
     */
    private fun seedUiStrings(player: HostBackedPlayer, bridge: BridgeApi, logger: LogReplayBuffer) {
        if (player.hasUiStrings()) {
            return
        }
        val job = syncJob
        if (job != null && job.isActive) {
            refreshPending = true
            return
        }
        syncJob = serviceScope.launch {
            val strings = try {
                bridge.fetchUiStrings()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logUiStringsFailure(e, logger)
                // A request that arrived while this one was running gets another attempt.
                if (refreshPending) {
                    refreshPending = false
                    // Cleared because this job is still active while its body runs, and the
                    // recursive call would otherwise see it and only set the flag again.
                    syncJob = null
                    seedUiStrings(player, bridge, logger)
                }
                return@launch
            }
            refreshPending = false
            player.setUiStrings(strings)
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibraryService.MediaLibrarySession? {
        // After a car disconnect no controller can bind, even though the session may not be
        // released yet.
        val result = if (disconnected) null else librarySession
        return result
    }

    // Deliberately posts no media notification.
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
    }

    override fun onDestroy() {
        // The disconnect path already ran teardown, so this only records the destroy.
        // super.onDestroy runs here if the disconnect teardown has already finished; otherwise its
        // onFinished runs it.
        if (tornDown) {
            logTeardownStep("onDestroy: teardown already ran on car disconnect")
            destroyRequested = true
            if (stopRequested) {
                super.onDestroy()
            }
            return
        }
        // Marked before teardown starts, so a later car disconnect returns early.
        markDestroyed()
        runTeardown(
            { logger?.emitAndFlush(LogLevel.INFO, "lifecycle", "service teardown") },
            ::cancelServiceScope,
            ::releaseLibrarySession,
            ::withdrawArtworkBridge,
            ::deactivateDartBrain,
            ::flushDartLogs,
            ::returnSharedEngine,
            { stopSelf() },
            { super.onDestroy() }
        )
    }

    /**
     * Uses the same sequence as a destroy, but with no stopSelf and no super.onDestroy; the
     * exception rethrown by onCreate ends creation.
     */
    private fun onCreateFailed() {
        runTeardown(
            { logger?.emitAndFlush(LogLevel.WARNING, "lifecycle", "service create failed") },
            ::cancelServiceScope,
            ::releaseLibrarySession,
            ::withdrawArtworkBridge,
            ::deactivateDartBrain,
            ::flushDartLogs,
            ::returnSharedEngine,
            {}
        )
    }

    private fun markDestroyed() {
        tornDown = true
        if (instance === this) {
            instance = null
        }
    }

    /**
     * Each lambda reads fields when called. Nodes are empty until a session exists, and the
     * offline check is false while no controller is set.
     */
    private fun createTileTracker(): ArtworkRefresher {
        return ArtworkRefresher(
            serviceScope,
            { if (librarySession == null) emptySet() else registeredNodes },
            ::notifyChildrenChanged,
            {
                val controller = browseController
                controller != null && controller.isOffline()
            },
            { logger?.info("browse", it) }
        )
    }

    private fun forwardTransientErrors(
        controller: BrowseController,
        session: MediaLibraryService.MediaLibrarySession,
        logger: LogReplayBuffer
    ) {
        // UNDISPATCHED starts collecting in the current call, before onCreate continues, rather
        // than on a later main-looper turn.
        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            controller.errors.collect { error ->
                // These errors are already carried by the replicated error state.
                if (error.code != AndroidAutoErrorCode.NOT_AUTHENTICATED && error.code != AndroidAutoErrorCode.NO_CORE && error.code != AndroidAutoErrorCode.NO_PROFILE) {
                    // A failed send is logged, and collection goes on with later errors.
                    try {
                        session.sendError(ErrorMapper.INSTANCE.toResult(error))
                        logger.debug("error", "transient " + error.code.name + " shown")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w("RoonMediaLibraryService", "Android Auto transient error was not shown", e)
                        logger.warn("error", "transient " + error.code.name + " not shown: " + e.javaClass.simpleName)
                    }
                    // Skips the line below, which is only for errors that are not sent.
                    return@collect
                }
                logger.debug("error", "transient " + error.code.name + " skipped: carried by the replicated error")
            }
        }
    }

    /**
     * Runs only while a session exists. It resets the artwork generation, tells the tracker
     * whether any nodes exist, then notifies each node. With two registered parents,
     * notifyChildrenChanged runs twice, and the player state is then refreshed.
     */
    private fun refreshAfterReconnect() {
        if (librarySession != null) {
            ArtworkContentProvider.resetGeneration()
            val nodes = registeredNodes
            logger?.info("browse", "core reachable again: refreshing " + nodes.size + " node(s)")
            tileTracker?.reset(!nodes.isEmpty())
            for (node in nodes) {
                notifyChildrenChanged(node)
            }
            playerRef?.refreshState()
        }
    }

    /**
     * A no-op until both the player and the session exist, which covers calls made during
     * construction.
     */
    private fun refreshMediaButtons() {
        val player = playerRef
        if (player != null) {
            val session = librarySession
            if (session != null) {
                session.setMediaButtonPreferences(MediaButtonLayout.forState(player.shuffleModeEnabled, player.repeatMode, player.currentFavoriteState(), player.currentRadioState()))
            }
        }
    }

    private fun notifyChildrenChanged(parentId: String) {
        val session = librarySession
        if (session != null) {
            // Int.MAX_VALUE is passed as the item count, with no library params.
            session.notifyChildrenChanged(parentId, Int.MAX_VALUE, null)
        }
    }

    private fun cancelServiceScope() {
        serviceScope.cancel()
    }

    /**
     * The host API is cleared first, so Dart calls stop reaching the controller. The listener is
     * removed before the player is released. ConnectionTracker is reset last.
     */
    private fun releaseLibrarySession() {
        val currentMessenger = messenger
        if (currentMessenger != null) {
            AndroidAutoHostApi.setUp(currentMessenger, null)
        }
        messenger = null
        browseController = null
        val player = playerRef
        if (player != null) {
            player.removeListener(stateListener)
        }
        val session = librarySession
        if (session != null) {
            session.player.release()
            session.release()
        }
        librarySession = null
        val releasedPlayer = playerRef
        if (releasedPlayer != null) {
            releasedPlayer.release()
        }
        playerRef = null
        ConnectionTracker.getInstance().reset()
    }

    /**
     * A newer instance may already have registered its own bridge, and this check leaves that
     * registration in place.
     */
    private fun withdrawArtworkBridge() {
        if (SessionRegistry.session === bridge) {
            SessionRegistry.session = null
            SessionRegistry.aaLog = null
            SessionRegistry.INSTANCE.coreReachableHook = null
            SessionRegistry.dartReadyHook = null
        }
    }

    /**
     * With no activation channel, the next step runs at once. Otherwise preempt is parked in
     * pendingTeardown, and finish runs a continuation only while preempt is still parked.
     * Whichever comes first, the Dart reply or a newer instance's onCreate, proceeds, and the
     * other does nothing. Success, error and notImplemented all go on to the log flush;
     * pre-emption skips it.
     */
    private fun deactivateDartBrain(onDeactivated: () -> Unit, onPreempted: () -> Unit) {
        val channel = activationChannel
        if (channel == null) {
            onDeactivated()
            return
        }
        // Declared lateinit because preempt and finish each refer to the other.
        lateinit var finish: (String, () -> Unit) -> Unit
        val preempt: () -> Unit = { finish("deactivate pre-empted", onPreempted) }
        finish = { reason, next ->
            if (pendingTeardown === preempt) {
                pendingTeardown = null
                logTeardownStep(reason)
                next()
            }
        }
        pendingTeardown = preempt
        channel.invokeMethod("deactivate", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                finish("deactivate completed", onDeactivated)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                finish("deactivate failed", onDeactivated)
            }

            override fun notImplemented() {
                finish("deactivate unavailable", onDeactivated)
            }
        })
        // Logged after dispatch; if the reply arrives synchronously, its own step is logged first.
        logTeardownStep("deactivate dispatched")
    }

    /**
     * Follows the same parking scheme as deactivateDartBrain, but every outcome, including
     * pre-emption, continues to onFlushed.
     */
    private fun flushDartLogs(onFlushed: () -> Unit) {
        val channel = activationChannel
        if (channel == null) {
            onFlushed()
            return
        }
        lateinit var finish: (String) -> Unit
        val preempt: () -> Unit = { finish("log flush pre-empted") }
        finish = { reason ->
            if (pendingTeardown === preempt) {
                pendingTeardown = null
                // The channel is dropped only here, after both Dart steps have used it.
                activationChannel = null
                logTeardownStep(reason)
                onFlushed()
            }
        }
        pendingTeardown = preempt
        channel.invokeMethod("flushLogs", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                finish("log flush completed")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                finish("log flush failed")
            }

            override fun notImplemented() {
                finish("log flush unavailable")
            }
        })
        logTeardownStep("log flush dispatched")
    }

    /**
     * Detaches only if this instance attached, then hands the engine back to the host, which the
     * next onCreate's user count reflects. Clearing the fields leaves registeredNodes empty.
     */
    private fun returnSharedEngine() {
        logTeardownStep("returning the engine")
        val sharedEngine = engine
        if (sharedEngine != null) {
            if (engineAttached) {
                sharedEngine.serviceControlSurface.detachFromService()
            }
            val host = engineHost
            if (host != null) {
                host.returnEngine(sharedEngine)
            }
        }
        engine = null
        engineHost = null
        bridge = null
        tileTracker = null
        nodeRegistry = null
        logger = null
    }

    /**
     * Ignored once a teardown has started. disconnected is set before anything else, so
     * onGetSession refuses controllers for the whole teardown.
     */
    private fun onCarDisconnected() {
        if (tornDown) {
            return
        }
        disconnected = true
        markDestroyed()
        logTeardownStep("car disconnected: releasing the session")
        runTeardown(
            { logger?.emitAndFlush(LogLevel.INFO, "lifecycle", "car disconnected: releasing the session") },
            ::cancelServiceScope,
            ::releaseLibrarySession,
            ::withdrawArtworkBridge,
            ::deactivateDartBrain,
            ::flushDartLogs,
            ::returnSharedEngine,
            {
                stopSelf()
                logTeardownStep("stopSelf called after car disconnect")
            },
            {
                stopRequested = true
                if (destroyRequested) {
                    super.onDestroy()
                }
            }
        )
    }

    /**
     * A channel error means Dart had nothing to resync, so it is logged at a lower level than
     * other failures.
     */
    private fun logResyncFailure(e: Exception, logger: LogReplayBuffer) {
        if (BridgeAdapter.isChannelError(e)) {
            Log.i("RoonMediaLibraryService", "Android Auto v2 had no state to resync")
            logger.debug("lifecycle", "no state to resync")
            return
        }
        Log.w("RoonMediaLibraryService", "resyncing Android Auto v2 state failed", e)
        logger.warn("lifecycle", "resyncing state failed: " + e.javaClass.simpleName)
    }

    /**
     * A channel error here means Dart is not ready yet. The strings can still be seeded later
     * through the controller's callback.
     */
    private fun logUiStringsFailure(e: Exception, logger: LogReplayBuffer) {
        if (BridgeAdapter.isChannelError(e)) {
            Log.i("RoonMediaLibraryService", "Android Auto v2 UI strings not seeded yet: Dart not ready")
            logger.debug("lifecycle", "UI strings not seeded yet: Dart not ready")
            return
        }
        Log.w("RoonMediaLibraryService", "seeding Android Auto v2 UI strings failed", e)
        logger.warn("lifecycle", "seeding UI strings failed: " + e.javaClass.simpleName)
    }

    private fun logTeardownStep(step: String) {
        Log.i("RoonMediaLibraryService", "teardown: " + step)
    }

    // Deliberately ignores task removal.
    override fun onTaskRemoved(intent: Intent?) {
    }
}
