package app.concurrency;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The coroutine mutex of kotlinx.coroutines, seen through this package's Mutex. selectLock builds
 * the handler a lock clause leaves behind: when the select is cancelled it unlocks for the owner.
 */
public class MutexImpl extends kotlinx.coroutines.sync.MutexImpl implements Mutex {
    public MutexImpl(boolean locked) {
        super(locked);
    }

    public static Function1<Throwable, Unit> selectLock(MutexImpl mutex, Object selectInstance, Object owner, Object param) {
        return cause -> {
            mutex.unlock(owner);
            return Unit.INSTANCE;
        };
    }
}
