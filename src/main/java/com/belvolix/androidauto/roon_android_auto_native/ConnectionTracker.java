/*
 * Counts open connections and publishes, as a state flow, whether at least one exists. acquire and
 * release move the count: the state becomes CONNECTED on each acquire and returns to DISCONNECTED
 * only when the count reaches zero. reset drops the count to zero at once.
 */
package com.belvolix.androidauto.roon_android_auto_native;

import androidauto.pigeon.ConnectionState;

import kotlin.ranges.RangesKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ConnectionTracker {
    public static final Companion companion = new Companion();
    public static final ConnectionTracker instance = new ConnectionTracker();
    public final MutableStateFlow<ConnectionState> mutableState;
    public int connectionCount;
    /**
     * Read-only view of mutableState for observers.
     */
    public final StateFlow<ConnectionState> state;

    public ConnectionTracker() {
        MutableStateFlow<ConnectionState> flow = StateFlowKt.MutableStateFlow(ConnectionState.DISCONNECTED);
        mutableState = flow;
        state = FlowKt.asStateFlow(flow);
    }

    public final void acquire() {
        connectionCount++;
        mutableState.setValue(ConnectionState.CONNECTED);
    }

    public final void release() {
        // Clamped so an unmatched release keeps the count at 0; for example, two acquires then one
        // release stay CONNECTED, and the second release disconnects.
        connectionCount = RangesKt.coerceAtLeast(connectionCount - 1, 0);
        if (connectionCount == 0) {
            mutableState.setValue(ConnectionState.DISCONNECTED);
        }
    }

    public final void reset() {
        connectionCount = 0;
        mutableState.setValue(ConnectionState.DISCONNECTED);
    }

    public static final class Companion {
        public Companion() {
        }

        public final ConnectionTracker getInstance() {
            return ConnectionTracker.getInstance();
        }
    }

    public static final ConnectionTracker getInstance() {
        return instance;
    }
}
