/*
 * Interface to the platform audio focus calls and logging that the coordinator needs, so its logic
 * can run against any implementation.
 */
package com.ralritra.playbackengine;

interface AudioFocusGateway {
    int abandonFocus(Object request);

    Object createRequest();

    boolean isAvailable();

    void logDebug(String message);

    void logError(String message, Throwable error);

    void logWarn(String message);

    void logWarnToApp(String message);

    int requestFocus(Object request);
}
