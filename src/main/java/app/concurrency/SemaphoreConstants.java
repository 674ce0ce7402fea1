package app.concurrency;

import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.SystemPropsKt;

/**
 * The semaphore's segment size and cancelled-slot marker, with the values and system property
 * kotlinx.coroutines uses.
 */
public final class SemaphoreConstants {
    private static final int SEGMENT_SIZE = SystemPropsKt.systemProp("kotlinx.coroutines.semaphore.segmentSize", 16, 1, Integer.MAX_VALUE);
    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    public static int segmentSize() {
        return SEGMENT_SIZE;
    }

    public static Object cancelled() {
        return CANCELLED;
    }
}
