/*
 * Process-wide slot that holds at most one audio owner. claim succeeds when the slot is free or
 * already held by the same owner. After designateHost has been called, claim also requires the
 * given host to be that designated host, compared by identity. The host is held weakly, so once it
 * is collected only a null host can claim. releaseIfOwner runs the release action outside the lock
 * and frees the slot even if the action throws.
 */
package com.ralritra.playbackengine;

import java.lang.ref.WeakReference;

final class NativeAudioOwner {
    static final NativeAudioOwner PROCESS = new NativeAudioOwner();
    private Object _owner = null;
    private boolean _restrictedToHost = false;
    private WeakReference<Object> _host = new WeakReference<>(null);

    public NativeAudioOwner() {
    }

    public synchronized void designateHost(Object host) {
        this._restrictedToHost = true;
        this._host = new WeakReference<>(host);
    }

    public synchronized boolean claim(Object owner, Object host) {
        if (this._owner == null || this._owner == owner) {
            if (!this._restrictedToHost || this._host.get() == host) {
                this._owner = owner;
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean releaseIfOwner(Object owner, Runnable release) {
        if (!isOwner(owner)) {
            return false;
        }
        try {
            release.run();
            return true;
        } finally {
            synchronized (this) {
                // Re-checks under the lock so the slot is cleared only if this owner still holds
                // it.
                if (this._owner == owner) {
                    this._owner = null;
                }
            }
        }
    }

    public synchronized boolean isOwner(Object owner) {
        return owner != null && this._owner == owner;
    }
}
