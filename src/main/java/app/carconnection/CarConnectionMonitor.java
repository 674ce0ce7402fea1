/*
 * Tracks whether the device is connected to a car by observing a LiveData of integer connection
 * types and reducing each type to a boolean. start subscribes once and stop unsubscribes. Each
 * emitted type passes through onConnectionTypeChanged into updateConnected, which notifies the
 * listener only when the boolean flips. The Context constructor reads types from CarConnection,
 * and the supplier it builds is only called when start runs.
 */
package app.carconnection;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import androidx.car.app.connection.CarConnection;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CarConnectionMonitor {
    private static final String TAG = "SampleApp; CarConnection";
    public Function1 listener;
    public final Function0 connectionTypeSource;
    public final Observer observer;
    public boolean connected;
    public LiveData typeLiveData;
    /**
     * True once a type has been delivered since the last start; stop clears it.
     */
    public boolean received;

    public CarConnectionMonitor(Function0 connectionTypeSource) {
        Intrinsics.checkNotNullParameter(connectionTypeSource, "connectionTypeSource");
        this.connectionTypeSource = connectionTypeSource;
        // A single observer instance is kept so that stop removes the exact object that start
        // registered.
        this.observer = value -> onConnectionTypeChanged(this, (Integer) value);
    }

    public CarConnectionMonitor(Context context) {
        this(() -> createTypeLiveData(context));
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final void setListener(Function1 carConnectionListener) {
        this.listener = carConnectionListener;
    }

    public final void start() {
        // A second start while subscribed returns early, so the observer is never registered
        // twice.
        if (this.typeLiveData != null) {
            return;
        }
        LiveData liveData = (LiveData) this.connectionTypeSource.invoke();
        // observeForever has no lifecycle owner, so the subscription lasts until stop removes it.
        liveData.observeForever(this.observer);
        this.typeLiveData = liveData;
    }

    public final void stop() {
        LiveData liveData = this.typeLiveData;
        if (liveData != null) {
            liveData.removeObserver(this.observer);
        }
        // connected is kept across stop, so after a restart the listener fires only if the new
        // type differs from the last known state.
        this.typeLiveData = null;
        this.received = false;
    }

    // A missing or zero connection type counts as not connected
    public static final void onConnectionTypeChanged(CarConnectionMonitor monitor, Integer type) {
        monitor.received = true;
        // For example, type 2 yields connected=true, while 0 or null yields false.
        Log.i(TAG, "car connection: type=" + type + " -> connected=" + (type != null && type != 0));
        monitor.updateConnected(type != null && type != 0);
    }

    public final void updateConnected(boolean connected) {
        // Equal values are ignored. For example, types 1 then 2 both map to true, so the listener
        // fires once.
        if (connected != this.connected) {
            this.connected = connected;
            Log.i(TAG, "car connectivity state changed: " + (connected ? "connected" : "not connected"));
            Function1 carConnectionListener = this.listener;
            if (carConnectionListener != null) {
                carConnectionListener.invoke(connected);
            }
        }
    }

    public static final LiveData createTypeLiveData(Context context) {
        LiveData liveData = new CarConnection(context).getType();
        Intrinsics.checkNotNullExpressionValue(liveData, "getType(...)");
        return liveData;
    }
}
