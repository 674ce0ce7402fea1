package androidauto.pigeon;

import androidx.annotation.NonNull;

import F4.g_2;
import F4.l_2;

import S4.f_2;
import S4.p_2;
import S4.u_2;

import com.belvolix.androidauto.roon_android_auto_native.AndroidAutoHostApi;
import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer;
import com.belvolix.androidauto.roon_android_auto_native.RoonPlayer;

import java.util.List;
import java.util.Set;

import s4.o_2;

import t0.o3_2;

/**
 * Receives errors, queue, playback, browse-content and connection updates, forwards them to the
 * player and notifies the library session's controllers about changed browse nodes. Errors are
 * exposed as a shared flow.
 */
public final class BrowseController implements AndroidAutoHostApi {

    public static final Companion COMPANION = new Companion(null);

    /**
     * These are the top-level browse nodes; LIFECYCLE_ROOTS adds the root and structural-state
     * nodes to them.
     */
    public static final List<String> BROWSE_ROOTS = o_2.l(
            "roon://home",
            "roon://library",
            "roon://browse",
            "roon://downloads");

    /** Roots refreshed on every lifecycle change, together with the subscribed parents. */
    public static final Set<String> LIFECYCLE_ROOTS = s4.I_2.i(
            s4.H_2.g("roon://root", "roon://structural-state"),
            BROWSE_ROOTS);

    public final RoonPlayer player;

    public final E4.a_2 librarySession;

    public final LogReplayBuffer aaLog;

    public final ControllerParentMap subscriptions;

    public final ReadinessGate browseReadinessGate;

    public final E4.a_2 onCoreReachable;

    public final E4.a_2 onDartReady;

    /**
     * This is the writable side; getErrors exposes only the read-only view built from it in the
     * constructor.
     */
    public final p_2 errorFlow;

    @NonNull
    public final u_2 errorFlowReadOnly;

    /** True after a status other than ONLINE; the next ONLINE status then counts as a reconnect. */
    public boolean offline;

    /**
     * Every collaborator is required; the error flow is created here and never replaced.
     */
    public BrowseController(
                    @NonNull RoonPlayer player,
                    @NonNull E4.a_2 librarySession,
                    @NonNull LogReplayBuffer aaLog,
                    @NonNull ControllerParentMap subscriptions,
                    @NonNull ReadinessGate browseReadinessGate,
                    @NonNull E4.a_2 onCoreReachable,
                    @NonNull E4.a_2 onDartReady) {
        l_2.e(player, "player");
        l_2.e(librarySession, "librarySession");
        l_2.e(aaLog, "aaLog");
        l_2.e(subscriptions, "subscriptions");
        l_2.e(browseReadinessGate, "browseReadinessGate");
        l_2.e(onCoreReachable, "onCoreReachable");
        l_2.e(onDartReady, "onDartReady");
        this.player = player;
        this.librarySession = librarySession;
        this.aaLog = aaLog;
        this.subscriptions = subscriptions;
        this.browseReadinessGate = browseReadinessGate;
        this.onCoreReachable = onCoreReachable;
        this.onDartReady = onDartReady;
        this.errorFlow = S4.w_2.a(0, 8, R4.a_2.DROP_OLDEST);
        this.errorFlowReadOnly = f_2.a(errorFlow);
    }

    @Override
    public void onError(@NonNull RoonShellError error) {
        l_2.e(error, "error");
        // When the count read here is zero, the error is not buffered but thrown back to the
        // caller as transient-error-dropped.
        if (((Number) errorFlow.i().getValue()).intValue() == 0) {
            throw new ChannelException("transient-error-dropped", "no collector for a transient " + error.getCode().name(), null, 4, null);
        }
        errorFlow.f(error);
    }

    @Override
    public void onQueueChanged(@NonNull QueueDto queue) {
        l_2.e(queue, "queue");
        player.setQueue(queue);
    }

    @Override
    public void onBrowseContentChanged(@NonNull List<String> parentIds) {
        l_2.e(parentIds, "parentIds");
        // The session may be absent; a content change is then only logged and no controller is
        // notified.
        o3_2.c_2 session = (o3_2.c_2) librarySession.b();
        aaLog.debug("browse", "content changed: " + parentIds + ", session=" + (session != null));
        if (session == null) return;
        notifyControllers(session, parentIds);
    }

    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackStateDto state) {
        l_2.e(state, "state");
        player.setPlayback(state);
    }

    @Override
    public void onCarConnectionChanged(@NonNull CarConnectionStatus status) {
        l_2.e(status, "status");
        // This must read offline before the next line updates it; the first ONLINE after
        // construction does not count, since offline starts false.
        final boolean reconnected = offline && (status == CarConnectionStatus.ONLINE);
        offline = status != CarConnectionStatus.ONLINE;
        if (reconnected) onCoreReachable.b(); // only on a transition back to ONLINE
        player.setConnectionStatus(status);
        // Runs on every status, STARTING included, and before the gate is opened.
        onDartReady.b();
        // Any status other than STARTING opens the browse gate, OFFLINE included.
        if (status != CarConnectionStatus.STARTING) browseReadinessGate.markReady();
        logLifecycle("connection=" + status);
    }

    @NonNull
    public final u_2 getErrors() {
        return errorFlowReadOnly;
    }

    /**
     * Each id is notified in iteration order; a duplicate id is notified again.
     */
    public final void notifyControllers(o3_2.c_2 session, Iterable<String> parentIds) {
        for (String parentId : parentIds) {
            session.u(parentId, Integer.MAX_VALUE, null);
        }
    }

    /**
     * Zero controllers is logged both when there is no session and when its controller list is
     * null.
     */
    public final void logLifecycle(String phase) {
        o3_2.c_2 session = (o3_2.c_2) librarySession.b();
        final boolean hasSession = session != null;
        int controllers = 0;
        if (session != null) {
            List controllers2 = session.d();
            controllers = ((controllers2 != null) ? controllers2.size() : 0);
        }
        aaLog.info("lifecycle", phase + ", session=" + hasSession + ", controllers=" + controllers);
        if (session == null) return;
        // Skipped without a session; nothing here queues the refresh for later.
        notifyControllers(session, s4.I_2.i(LIFECYCLE_ROOTS, subscriptions.allParentIds()));
    }

    public final boolean isOffline() {
        return offline;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(g_2 constructorMarker) {
            this();
        }
    }
}
