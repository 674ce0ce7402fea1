/*
 * Adapts MutexImpl's lock to a select clause. Invoking it casts the first argument to
 * SelectInstance, then delegates to selectLock with a null first argument, the owner and the
 * parameter.
 */
package app.concurrency;

import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.selects.SelectInstance;

public final class MutexLockClause implements Function3 {
    public final MutexImpl mutex;

    public MutexLockClause(MutexImpl mutex) {
        this.mutex = mutex;
    }

    @Override
    public final Object invoke(Object selectInstance, Object owner, Object param) {
        SelectInstance.class.cast(selectInstance);
        return MutexImpl.selectLock(this.mutex, null, owner, param);
    }
}
