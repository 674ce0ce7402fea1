package app.concurrency;

import U4.A_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

import v4.i_2;

public final class SemaphoreSegment extends A_2 {
    /**
     * The array length equals r(), since both come from segmentSize.
     */
    public final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreConstants.segmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment previous, int count) {
        super(id, previous, count);
    }

    @Override // U4.A_2
    public int r() {
        return SemaphoreConstants.segmentSize();
    }

    // Replaces the slot with the cancellation marker
    @Override // U4.A_2
    public void s(int index, Throwable cause, i_2 context) {
        // The slot is marked cancelled before t() runs, so t() already sees it in that state.
        this.getSlots().set(index, SemaphoreConstants.getCANCELLED());
        t();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.c + ", hashCode=" + hashCode() + ']';
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }
}
