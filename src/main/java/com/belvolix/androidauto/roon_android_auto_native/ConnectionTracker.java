package com.belvolix.androidauto.roon_android_auto_native;

import S4.A_2;
import S4.f_2;
import S4.q_2;
import S4.y_2;

import pigeon.ConnectionState;

/**
 * Counts overlapping connections; the state stays CONNECTED until every acquire has been matched
 * by a release, or until reset is called.
 */
public final class ConnectionTracker {
    public static final Companion companion = new Companion();
    public static final ConnectionTracker instance = new ConnectionTracker();
    public final q_2 mutableState;
    public int connectionCount;
    public final y_2 state;

    public ConnectionTracker() {
        q_2 flow = A_2.a(ConnectionState.DISCONNECTED);
        mutableState = flow;
        state = f_2.b(flow);
    }

    public final void acquire() {
        connectionCount++;
        mutableState.setValue(ConnectionState.CONNECTED);
    }

    public final void release() {
        connectionCount = K4.e_2.a(connectionCount - 1, 0);
        // Only the release that brings the count to zero publishes DISCONNECTED; earlier releases
        // leave the state unchanged.
        if (connectionCount == 0) {
            mutableState.setValue(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Drops all outstanding acquires at once, so releases that arrive later do not turn the state
     * back to CONNECTED.
     */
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
