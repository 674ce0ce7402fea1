package androidauto.pigeon;

import F4.j_2;

import android.os.SystemClock;

/** Clock backed by SystemClock.elapsedRealtime. */
public final class ElapsedRealtimeClock extends j_2 implements E4.a_2 {
    public static final ElapsedRealtimeClock INSTANCE = new ElapsedRealtimeClock();

    public ElapsedRealtimeClock() {
        super(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);
    }

    /**
     * SystemClock.elapsedRealtime counts milliseconds since boot, including deep sleep, and
     * ignores wall-clock changes.
     */
    @Override
    public final Long b() {
        return SystemClock.elapsedRealtime();
    }
}
