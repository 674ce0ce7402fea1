package com.ralritra.playbackengine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import org.json.JSONObject;

// Service binding state for RAATService.
final class RAATServiceBinding implements ServiceConnection {

    /**
     * Holds one connection to RAATService and replays the latest track and session request once
     * the service connects.
     */
    private final RAATService.Callback callback;
    private final ServiceControl control;

    private RAATService.RAATServiceBinder service;
    private boolean registered;     // the service was started and unbind awaits a call
    private boolean bindWaits;      // a bind attempt awaits connection or disconnection
    private boolean engineAttached; // set between attachEngine and detachEngine
    private boolean sessionRequested;
    private JSONObject pendingMetadata;
    private Bitmap pendingArtwork;

    public RAATServiceBinding(RAATService.Callback callback, ServiceControl control) {
        this.callback = callback;
        this.control = control;
    }

    public boolean isConnected() {
        return service != null;
    }

    public boolean isEngineAttached() {
        return engineAttached;
    }

    /**
     * True when the service shows a track notification but its started mark has been cleared.
     */
    public boolean needsStartedMark() {
        return (service != null && service.isNotificationActive() && !service.isStarted());
    }

    public void attachEngine() {
        engineAttached = true;
    }

    public void detachEngine() {
        engineAttached = false;
        sessionRequested = false;
        clearPending();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        control.logInfo("onServiceConnected");
        bindWaits = false;
        // Only keep the service while an engine is attached.
        if (engineAttached) {
            service = (RAATService.RAATServiceBinder) iBinder;
            service.setCallback(callback);
            // The pending track is replayed before the session is activated.
            if (pendingMetadata != null) {
                service.updateNotification(pendingMetadata, pendingArtwork);
                clearPending();
            }
            // The controller can activate the session while no service is connected.
            if (sessionRequested) {
                service.setMediaSessionActive(true);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        control.logInfo("onServiceDisconnected");
        service = null;
        // The system keeps the binding and reconnects on its own, so no new start and bind is
        // attempted meanwhile.
        bindWaits = true;
    }

    public void releaseService() {
        // The notification is removed while the service is still reachable. The callback is
        // cleared only if it is still this one, then the connection is unbound.
        removeNotification();
        if (service != null) {
            service.clearCallback(callback);
        }
        if (registered) {
            unbind();
        }
    }

    public void removeNotification() {
        sessionRequested = false;
        if (service != null) {
            service.requestRemoveNotification();
        }
    }


    // Asks the service to leave foreground mode when no notification is active.
    public void requestStopForeground() {
        if (service != null) {
            service.requestStopForeground();
        }
    }

    public void setSessionActive(boolean active) {
        if (engineAttached) {
            // Stored even with no service connected, so onServiceConnected can apply it.
            sessionRequested = active;
            if (service != null) {
                service.setMediaSessionActive(active);
            }
        }
    }

    public void showTrack(JSONObject metadata, Bitmap artwork) {
        if (engineAttached) {
            if (service != null) {
                service.updateNotification(metadata, artwork);
            } else {
                // Hold the metadata and start the service; the connection replays it.
                pendingMetadata = metadata;
                pendingArtwork = artwork;
                if (!bindWaits) {
                    startAndBind();
                }
            }
        }
    }

    private void clearPending() {
        pendingMetadata = null;
        pendingArtwork = null;
    }

    private void startAndBind() {
        try {
            control.start();
        } catch (IllegalStateException | SecurityException e) {
            // Starting a service from the background may be refused. Drop the replay state
            // instead of keeping it for a connection that may never come.
            control.logError("notification could not be displayed: not allowed to start service", e);

            clearPending();

            return;
        }

        // Marked before binding because a connection must be unbound even when bindService returns
        // false.
        registered = true;

        try {
            bindWaits = control.bind(this);
            if (!bindWaits) {
                control.logError("notification could not be displayed: the bind failed", null);
            }
        } catch (IllegalStateException | SecurityException e) {
            control.logError("notification could not be displayed: not allowed to bind service", e);
        }

        // A refused bind just loses the replay state.
        if (!bindWaits) {
            unbind();
            clearPending();
        }
    }

    private void unbind() {
        // State is cleared first, so it is reset even when unbind throws because the connection is
        // no longer registered.
        registered = false;
        bindWaits = false;
        service = null;

        try {
            control.unbind(this);
        } catch (IllegalArgumentException e) { // not registered anymore
            control.logError("the service connection was not registered", e);
        }
    }

    // Abstracts the service operations on the context.
    public interface ServiceControl {
        void start();
        boolean bind(ServiceConnection connection);
        void unbind(ServiceConnection connection);
        void logInfo(String message);
        void logError(String message, Throwable throwable);
    }
}
