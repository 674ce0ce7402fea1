/*
 * Supplies SystemClock.elapsedRealtime as a no-argument function returning milliseconds, for code
 * that takes a Function0 clock.
 */
package androidauto.pigeon;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import android.os.SystemClock;

/** Clock backed by SystemClock.elapsedRealtime. */
public final class ElapsedRealtimeClock extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeClock INSTANCE = new ElapsedRealtimeClock();

    public ElapsedRealtimeClock() {
        // Arity 0 matches Function0, and the descriptor names a no-argument method returning long.
        super(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);
    }

    @Override
    public final Long invoke() {
        return SystemClock.elapsedRealtime();
    }
}
