/*
 * Implements the host callbacks. Queue and playback updates go to the player, and browse-content
 * changes become notifyChildrenChanged calls on the library session. A connection change updates
 * the player's auth status, runs the hooks and opens the readiness gate. It then refreshes the
 * lifecycle roots plus every subscribed parent. The session is fetched through a supplier on each
 * use, and every path returns quietly when it is null. Errors pass through a shared flow with no
 * replay, so onError needs an active collector.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;

import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import com.belvolix.androidauto.roon_android_auto_native.AndroidAutoHostApi;
import com.belvolix.androidauto.roon_android_auto_native.HostBackedPlayer;
import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer;

import java.util.List;
import java.util.Set;

/**
 * Receives errors, queue, playback, browse-content and connection updates, forwards them to the
 * player and notifies the library session's controllers about changed browse nodes. Errors are
 * exposed as a shared flow.
 */
public final class BrowseController implements AndroidAutoHostApi {

    /**
     * The four content roots, which are also part of the set refreshed on each lifecycle change.
     */
    public static final List<String> BROWSE_ROOTS = CollectionsKt.listOf(
            "roon://home",
            "roon://library",
            "roon://browse",
            "roon://downloads");

    /** Roots refreshed on every lifecycle change, together with the subscribed parents. */
    public static final Set<String> LIFECYCLE_ROOTS = SetsKt.plus(
            SetsKt.setOf("roon://root", "roon://structural-state"),
            BROWSE_ROOTS);

    public final HostBackedPlayer player;

    /**
     * Invoked on each use rather than cached, so a session created or released later is picked up.
     * A null result skips notifications.
     */
    public final Function0<MediaLibraryService.MediaLibrarySession> librarySession;

    public final LogReplayBuffer aaLog;

    /**
     * Its parent ids are added to the lifecycle refresh set.
     */
    public final ControllerParentMap subscriptions;

    /**
     * Opened on any connection status other than STARTING.
     */
    public final ReadinessGate browseReadinessGate;

    public final Function0<?> onCoreReachable;

    public final Function0<?> onDartReady;

    public final MutableSharedFlow<AndroidAutoError> errorFlow;

    @NonNull
    public final SharedFlow<AndroidAutoError> errorFlowReadOnly;

    /** True after a status other than ONLINE; the next ONLINE status then counts as a reconnect. */
    public boolean offline;

    public BrowseController(
                    @NonNull HostBackedPlayer player,
                    @NonNull Function0<MediaLibraryService.MediaLibrarySession> librarySession,
                    @NonNull LogReplayBuffer aaLog,
                    @NonNull ControllerParentMap subscriptions,
                    @NonNull ReadinessGate browseReadinessGate,
                    @NonNull Function0<?> onCoreReachable,
                    @NonNull Function0<?> onDartReady) {
        Intrinsics.checkNotNullParameter(player, "player");
        Intrinsics.checkNotNullParameter(librarySession, "librarySession");
        Intrinsics.checkNotNullParameter(aaLog, "aaLog");
        Intrinsics.checkNotNullParameter(subscriptions, "subscriptions");
        Intrinsics.checkNotNullParameter(browseReadinessGate, "browseReadinessGate");
        Intrinsics.checkNotNullParameter(onCoreReachable, "onCoreReachable");
        Intrinsics.checkNotNullParameter(onDartReady, "onDartReady");
        this.player = player;
        this.librarySession = librarySession;
        this.aaLog = aaLog;
        this.subscriptions = subscriptions;
        this.browseReadinessGate = browseReadinessGate;
        this.onCoreReachable = onCoreReachable;
        this.onDartReady = onDartReady;
        // No replay, eight buffered slots, and the oldest is dropped when full. So tryEmit never
        // fails for lack of space, and a collector that subscribes later never sees earlier
        // errors.
        this.errorFlow = SharedFlowKt.MutableSharedFlow(0, 8, BufferOverflow.DROP_OLDEST);
        this.errorFlowReadOnly = FlowKt.asSharedFlow(errorFlow);
    }

    @Override
    public void onError(@NonNull AndroidAutoError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // With no subscriber the emission would be lost, so the drop is reported to the caller as
        // a ChannelException carrying the error code name.
        if (errorFlow.getSubscriptionCount().getValue() == 0) {
            throw new ChannelException("transient-error-dropped", "no collector for a transient " + error.getCode().name(), null);
        }
        errorFlow.tryEmit(error);
    }

    @Override
    public void onQueueChanged(@NonNull QueueDto queue) {
        Intrinsics.checkNotNullParameter(queue, "queue");
        player.setQueue(queue);
    }

    @Override
    public void onBrowseContentChanged(@NonNull List<String> parentIds) {
        Intrinsics.checkNotNullParameter(parentIds, "parentIds");
        MediaLibraryService.MediaLibrarySession session = librarySession.invoke();
        // Logged before the null check, so changes dropped for lack of a session still show in the
        // log.
        aaLog.debug("browse", "content changed: " + parentIds + ", session=" + (session != null));
        if (session == null) return;
        notifyControllers(session, parentIds);
    }

    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackStateDto state) {
        Intrinsics.checkNotNullParameter(state, "state");
        player.setPlayback(state);
    }

    @Override
    public void onCarConnectionChanged(@NonNull CarConnectionStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        // Example: STARTING sets offline, and a following ONLINE then counts as a reconnect and
        // runs onCoreReachable; a further ONLINE does not. Because offline starts false, the very
        // first ONLINE is not a reconnect.
        final boolean reconnected = offline && (status == CarConnectionStatus.ONLINE);
        offline = status != CarConnectionStatus.ONLINE;
        if (reconnected) onCoreReachable.invoke(); // only on a transition back to ONLINE
        player.setAuthStatus(status);
        // Runs on every status change, unlike onCoreReachable.
        onDartReady.invoke();
        if (status != CarConnectionStatus.STARTING) browseReadinessGate.markReady();
        logLifecycle("connection=" + status);
    }

    @NonNull
    public final SharedFlow<AndroidAutoError> getErrors() {
        return errorFlowReadOnly;
    }

    public final void notifyControllers(MediaLibraryService.MediaLibrarySession session, Iterable<String> parentIds) {
        for (String parentId : parentIds) {
            // Sent with Integer.MAX_VALUE as the item count and null params, to all connected
            // controllers.
            session.notifyChildrenChanged(parentId, Integer.MAX_VALUE, null);
        }
    }

    public final void logLifecycle(String phase) {
        MediaLibraryService.MediaLibrarySession session = librarySession.invoke();
        final boolean hasSession = session != null;
        // Stays zero when there is no session or the session returns no controller list.
        int controllers = 0;
        if (session != null) {
            List<MediaSession.ControllerInfo> connected = session.getConnectedControllers();
            controllers = ((connected != null) ? connected.size() : 0);
        }
        aaLog.info("lifecycle", phase + ", session=" + hasSession + ", controllers=" + controllers);
        if (session == null) return;
        // Set union, so a subscribed parent that is also a lifecycle root is notified once.
        notifyControllers(session, SetsKt.plus(LIFECYCLE_ROOTS, subscriptions.allParentIds()));
    }

    public final boolean isOffline() {
        return offline;
    }
}
