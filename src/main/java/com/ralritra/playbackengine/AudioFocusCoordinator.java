/*
 * Guards audio focus requests made through a gateway. One request token is created lazily and
 * reused for both requesting and abandoning focus. A shutdown flag makes gainFocus refuse with 0,
 * and only the first refusal after each reset is reported to the app log. A flag records whether a
 * grant is held, so abandonFocus calls the gateway only when there is something to give up.
 */
package com.ralritra.playbackengine;

import java.util.concurrent.atomic.AtomicBoolean;

final class AudioFocusCoordinator {
    private final AudioFocusGateway _gateway;
    private final Object _tokenLock = new Object();
    /**
     * Created once under the lock, so the request and the later abandon use the same object.
     */
    private Object _requestToken = null;
    private volatile boolean _holdsGrant = false;
    private volatile boolean _shuttingDown = false;
    private final AtomicBoolean _refusalReported = new AtomicBoolean(false);

    public AudioFocusCoordinator(AudioFocusGateway gateway) {
        this._gateway = gateway;
    }

    private Object token() {
        Object r;
        synchronized (this._tokenLock) {
            if (this._requestToken == null) {
                this._requestToken = this._gateway.createRequest();
            }
            r = this._requestToken;
        }
        return r;
    }

    public void beginShutdown() {
        this._shuttingDown = true;
    }

    public void reset() {
        this._shuttingDown = false;
        this._refusalReported.set(false);
    }

    public boolean holdsGrant() {
        return this._holdsGrant;
    }

    public int gainFocus() {
        if (this._shuttingDown) {
            this._gateway.logWarn("raatGainAudioFocus: shutting down; refusing");
            // compareAndSet lets exactly one caller report the refusal, even under concurrent
            // calls.
            if (this._refusalReported.compareAndSet(false, true)) {
                this._gateway.logWarnToApp("raatGainAudioFocus: refused, audio output was shut down; later refusals log to logcat only");
            }
            return 0;
        } else if (!this._gateway.isAvailable()) {
            this._gateway.logWarn("raatGainAudioFocus: no audio manager; proceeding without focus");
            // 1 tells the caller to go on playing without focus.
            return 1;
        } else {
            int status;
            try {
                status = this._gateway.requestFocus(token());
            } catch (RuntimeException e) {
                this._gateway.logWarn("raatGainAudioFocus: audio manager gone mid-request; proceeding without focus");
                // Shutdown may have begun during the failed request; in that case the call is
                // still refused.
                return this._shuttingDown ? 0 : 1;
            }
            // Any nonzero status counts as a grant, so a later abandon will release it.
            if (status != 0) {
                this._holdsGrant = true;
            }
            // Shutdown is checked again because beginShutdown can run during the request; a grant
            // that arrives late is released at once.
            if (!this._shuttingDown) {
                return status;
            }
            this._gateway.logWarn("raatGainAudioFocus: shut down mid-request; releasing");
            abandonFocus();
            return 0;
        }
    }

    public void abandonFocus() {
        if (this._holdsGrant) {
            this._holdsGrant = false;
            try {
                this._gateway.logDebug("abandonAudioFocus result: " + this._gateway.abandonFocus(token()));
            } catch (RuntimeException e) {
                // Restores the flag when the gateway throws, so a later abandon tries again.
                this._holdsGrant = true;
                this._gateway.logError("abandonAudioFocus failed", e);
            }
        }
    }
}
