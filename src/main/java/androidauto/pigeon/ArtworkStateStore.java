/*
 * Keeps one increasing counter per artwork surface in memory and mirrors both into the
 * `aa-artwork-state` preferences. init loads the stored values and has to run first: it sets the
 * prefs handle that persist needs, and it overwrites any bumps made before it. The bump methods
 * increment the in-memory counter and then write the new value. epochFor reads the current value
 * for a surface.
 */
package androidauto.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;

/** Persisted artwork epoch counters for the browse and now-playing surfaces. */
public final class ArtworkStateStore {
    /**
     * Added to both counters on a reset. For example, a stored browse value of 5 becomes
     * 1,000,005, so the advanced values lie well above those stored before.
     */
    private static final long OFFSET = 1_000_000;

    /**
     * Stored under `epoch`. A missing key reads as 0, so a first run also advances, taking both
     * counters from 0 to 1,000,000.
     */
    private static final int SCHEMA_GENERATION = 2;

    public static final ArtworkStateStore INSTANCE = new ArtworkStateStore();

    public static final AtomicLong browseEpoch = new AtomicLong();

    public static final AtomicLong nowPlayingEpoch = new AtomicLong();

    /**
     * Null until init runs. Until then persist does nothing, so only the in-memory value changes.
     */
    @Nullable public static volatile SharedPreferences prefs;

    /**
     * Restores both epochs; on a new generation or a stored schema other than the current one
     * advances them by [OFFSET] and persists the advanced values.
     */
    public final void init(@NonNull Context context, final boolean secretReplaced) {
        Intrinsics.checkNotNullParameter(context, "context");
        final SharedPreferences current = context.getSharedPreferences("aa-artwork-state", Context.MODE_PRIVATE);
        prefs = current;
        long browse = current.getLong("browse", 0L);
        long nowPlaying = current.getLong("nowPlaying", 0L);
        // The advanced values are written back together with the generation, so the next init with
        // the same generation and no replaced secret loads them unchanged.
        if (secretReplaced || current.getLong("epoch", 0L) != SCHEMA_GENERATION) {
            browse += OFFSET;
            nowPlaying += OFFSET;
            current.edit()
                    .putLong("browse", browse)
                    .putLong("nowPlaying", nowPlaying)
                    .putLong("epoch", SCHEMA_GENERATION)
                    .apply();
        }
        browseEpoch.set(browse);
        nowPlayingEpoch.set(nowPlaying);
    }

    /** Advances and persists both epochs. */
    public final void bumpAll() {
        // Each counter is incremented and written as its own apply call; the two writes do not
        // form one edit.
        final long browse = browseEpoch.incrementAndGet();
        persist("browse", browse);
        final long nowPlaying = nowPlayingEpoch.incrementAndGet();
        persist("nowPlaying", nowPlaying);
    }

    /** Advances and persists only the browse epoch. */
    public final void bumpBrowse() {
        final long browse = browseEpoch.incrementAndGet();
        persist("browse", browse);
    }

    public final long epochFor(@NonNull ArtworkSurface surface) {
        Intrinsics.checkNotNullParameter(surface, "surface");
        switch (surface) {
            case BROWSE:
                return browseEpoch.get();
            case NOW_PLAYING:
                return nowPlayingEpoch.get();
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final void persist(final String key, final long value) {
        final SharedPreferences current = prefs;
        if (current != null) {
            SharedPreferences.Editor editor = current.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putLong(key, value);
                if (updated != null) {
                    updated.apply();
                }
            }
        }
    }
}
