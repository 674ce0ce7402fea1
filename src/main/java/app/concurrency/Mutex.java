/*
 * Declares a lock that can be taken either by suspending or without waiting, with each call
 * optionally tagged with an owner object. The nested helpers let callers leave the owner out.
 */
package app.concurrency;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean isLocked();

    /**
     * Takes a Continuation and returns Object, the Java form of a Kotlin suspending call that may
     * suspend instead of finishing at once.
     */
    Object lock(Object owner, Continuation<? super Unit> continuation);

    boolean tryLock(Object owner);

    void unlock(Object owner);

    // Bridges for calls that leave out the optional owner argument
    public static abstract class MutexDefaults {
        public static boolean tryLock$default(Mutex mutex, Object owner, int mask, Object marker) {
            // A non-null marker signals a super call, which these bridges refuse.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            // Bit 0 of mask set means the owner was omitted, so null is used. For example, mask 1
            // passes null and mask 0 keeps the given owner.
            if ((mask & 1) != 0) {
                owner = null;
            }
            return mutex.tryLock(owner);
        }

        public static void unlock$default(Mutex mutex, Object owner, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((mask & 1) != 0) {
                owner = null;
            }
            mutex.unlock(owner);
        }
    }
}
