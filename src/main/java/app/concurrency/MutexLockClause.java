package app.concurrency;

import E4.q_2;

public final class MutexLockClause implements q_2 {
    public final MutexImpl mutex;

    public MutexLockClause(MutexImpl mutex) {
        this.mutex = mutex;
    }

    /**
     * Delegates to MutexImpl.selectLock, always with a null second argument.
     */
    @Override
    public final Object d(Object selectInstance, Object owner, Object param) {
        android.support.v4.media.a_2.a(selectInstance);
        return MutexImpl.selectLock(this.mutex, null, owner, param);
    }
}
