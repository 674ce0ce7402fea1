package app.concurrency;

import kotlinx.coroutines.internal.Segment;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

public final class SemaphoreSegment extends Segment<SemaphoreSegment> {
    /**
     * The array length equals getNumberOfSlots(), since both come from segmentSize.
     */
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreConstants.segmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment previous, int count) {
        super(id, previous, count);
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreConstants.segmentSize();
    }

    // Replaces the slot with the cancellation marker
    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // The slot is marked cancelled before onSlotCleaned() runs, so it already sees it in that state.
        this.getSlots().set(index, SemaphoreConstants.cancelled());
        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }
}
