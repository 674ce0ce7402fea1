/*
 * Tests the coroutine mutex and semaphore pieces directly, calling them from Java. One test checks
 * that the lock clause used in a select returns a cancellation handler that releases the lock held
 * for its owner. Another checks how the default-argument entry points treat the owner. The last
 * checks that cancelled semaphore slots are marked and that a segment whose slots are all
 * cancelled is unlinked.
 */
package app.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.selects.SelectImplementation;

import org.junit.Test;

public class ConcurrencyTest {
    @Test
    public void lockClauseUnlocksForItsOwnerWhenTheSelectIsCancelled() {
        MutexImpl mutex = new MutexImpl(false);
        Mutex asMutex = mutex;
        // The mutex is taken for owner first, so the clause below meets a lock that is already
        // held.
        assertTrue(asMutex.tryLock("owner"));
        assertFalse(mutex.tryLock("other"));
        // The clause's result is the handler to run if the select is cancelled.
        Function1 onCancel = (Function1) new MutexLockClause(mutex)
                .invoke(new SelectImplementation<>(EmptyCoroutineContext.INSTANCE), "owner", null);
        assertTrue(mutex.isLocked());
        // Running the handler releases the lock held for owner.
        onCancel.invoke(new RuntimeException("cancelled"));
        assertFalse(mutex.isLocked());

        try {
            // Only a select instance is accepted as the first argument.
            new MutexLockClause(mutex).invoke("not a select", "owner", null);
            throw new AssertionError("only a select instance is taken");
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void defaultsLeaveOutTheOwner() {
        MutexImpl mutex = new MutexImpl(false);
        // Mask 1 marks the owner as left out, so the lock is taken with no owner and holdsLock on
        // the passed value is false.
        assertTrue(Mutex.MutexDefaults.tryLock$default(mutex, "ignored", 1, null));
        assertTrue(mutex.isLocked());
        assertFalse(mutex.holdsLock("ignored"));
        Mutex.MutexDefaults.unlock$default(mutex, "ignored", 1, null);
        assertFalse(mutex.isLocked());
        // Mask 0 passes the owner through, so the lock is held by it.
        assertTrue(Mutex.MutexDefaults.tryLock$default(mutex, "kept", 0, null));
        assertTrue(mutex.holdsLock("kept"));
        try {
            // A non-null last argument is rejected with UnsupportedOperationException.
            Mutex.MutexDefaults.unlock$default(mutex, null, 1, new Object());
            throw new AssertionError("a marker is refused");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void cancelledSlotsAreMarkedAndAFullyCleanedSegmentLeavesTheList() {
        SemaphoreSegment first = new SemaphoreSegment(0, null, 0);
        SemaphoreSegment second = new SemaphoreSegment(1, first, 0);
        first.trySetNext(second);
        // A segment holds 16 slots, and its slot array has exactly that length.
        assertEquals(16, first.getNumberOfSlots());
        assertEquals(first.getNumberOfSlots(), first.getSlots().length());

        first.onCancellation(3, null, EmptyCoroutineContext.INSTANCE);
        assertSame(SemaphoreConstants.cancelled(), first.getSlots().get(3));
        assertFalse(first.isRemoved());
        // Cancelling the other 15 slots completes the segment, which is then removed and is no
        // longer the previous link of the next segment.
        for (int i = 0; i < 16; i++) if (i != 3) first.onCancellation(i, null, EmptyCoroutineContext.INSTANCE);
        assertTrue(first.isRemoved());
        assertTrue(second.getPrev() == null);
    }
}
