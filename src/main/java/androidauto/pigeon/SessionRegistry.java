/*
 * Static, volatile slots shared across the process. Each field is read and replaced through its
 * accessor with no locking, so a reader sees whole values, but no two fields change together.
 * Setting the core-reachable hook also resets the pending keys to empty.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer;

import java.util.Set;

/**
 * Process-lifetime holder for the live [BridgeApi], the AA diagnostics log, the pending-key
 * set and the core-reachable / dart-ready hooks.
 */
public final class SessionRegistry {
    public static final SessionRegistry INSTANCE = new SessionRegistry();

    /**
     * Null until a bridge is set, and null again after setSession(null).
     */
    @Nullable public static volatile BridgeApi session;

    /** Pending keys; replaced as a whole, never mutated in place. */
    @NonNull public static volatile Set<String> pendingKeys = SetsKt.emptySet();

    @Nullable public static volatile LogReplayBuffer aaLog;
    /**
     * Both hooks take a set of strings; this class only stores them and never invokes them.
     */
    @Nullable public static volatile Function1<Set<String>, Unit> coreReachableHook;
    @Nullable public static volatile Function1<Set<String>, Unit> dartReadyHook;

    @Nullable
    public final BridgeApi getSession() {
        return session;
    }

    @NonNull
    public final Set<String> getPendingKeys() {
        return pendingKeys;
    }

    @Nullable
    public final LogReplayBuffer getAaLog() {
        return aaLog;
    }

    @Nullable
    public final Function1<Set<String>, Unit> getCoreReachableHook() {
        return coreReachableHook;
    }

    @Nullable
    public final Function1<Set<String>, Unit> getDartReadyHook() {
        return dartReadyHook;
    }

    public final void setSession(@Nullable BridgeApi value) {
        session = value;
    }

    public final void setPendingKeys(@NonNull Set<String> v) {
        // Null is rejected with an exception before the field changes.
        Intrinsics.checkNotNullParameter(v, "<set-?>");
        pendingKeys = v;
    }

    public final void setAaLog(@Nullable LogReplayBuffer value) {
        aaLog = value;
    }

    /** Registers the core-reachable hook; this also clears the pending keys. */
    public final void setCoreReachableHook(@Nullable Function1<Set<String>, Unit> value) {
        coreReachableHook = value;
        // Runs after the hook is stored, so a concurrent reader can briefly see the new hook
        // alongside the old keys.
        pendingKeys = SetsKt.emptySet();
    }

    public final void setDartReadyHook(@Nullable Function1<Set<String>, Unit> value) {
        dartReadyHook = value;
    }
}
