/*
 * Reports car connection; carConnected is true for a native session or a connected non-null host.
 */
package com.ralritra.playbackengine;

public interface CarConnectionHost {

    boolean isCarConnected();

    static boolean carConnected(boolean nativeCarSession, CarConnectionHost host) {
        return nativeCarSession || (host != null && host.isCarConnected());
    }
}
