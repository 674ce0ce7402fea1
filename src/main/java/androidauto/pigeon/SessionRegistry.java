package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import E4.l_2;

import com.belvolix.androidauto.roon_android_auto_native.LogReplayBuffer;

import java.util.Set;

/**
 * Process-lifetime holder for the live [SessionHandle], the AA diagnostics log, the pending-key
 * set and the core-reachable / dart-ready hooks.
 */
public final class SessionRegistry {
    /**
     * All state is static; INSTANCE only groups the accessors.
     */
    public static final SessionRegistry INSTANCE = new SessionRegistry();

    /**
     * Volatile makes each write visible across threads; nothing here makes a read-then-write
     * sequence atomic.
     */
    @Nullable public static volatile SessionHandle session;

    /** Pending keys; replaced as a whole, never mutated in place. */
    @NonNull public static volatile Set<String> pendingKeys = s4.H_2.d();

    @Nullable public static volatile LogReplayBuffer aaLog;
    @Nullable public static volatile l_2 coreReachableHook;
    @Nullable public static volatile l_2 dartReadyHook;

    @Nullable
    public final SessionHandle getSession() {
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
    public final l_2 getCoreReachableHook() {
        return coreReachableHook;
    }

    @Nullable
    public final l_2 getDartReadyHook() {
        return dartReadyHook;
    }

    public final void setSession(@Nullable SessionHandle value) {
        session = value;
    }

    /**
     * Callers change the keys by building a new set and assigning it here, so sets already handed
     * to readers stay as they were.
     */
    public final void setPendingKeys(@NonNull Set<String> v) {
        F4.l_2.e(v, "<set-?>");
        pendingKeys = v;
    }

    public final void setAaLog(@Nullable LogReplayBuffer value) {
        aaLog = value;
    }

    /** Registers the core-reachable hook; this also clears the pending keys. */
    public final void setCoreReachableHook(@Nullable l_2 value) {
        coreReachableHook = value;
        // This happens on every call, null included, so registering the hook again drops any keys
        // queued earlier.
        pendingKeys = s4.H_2.d();
    }

    public final void setDartReadyHook(@Nullable l_2 value) {
        dartReadyHook = value;
    }
}
