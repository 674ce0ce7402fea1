package com.ralritra.playbackengine;

/**
 * The effects a {@link SessionCoordinator} verdict calls for.
 */
interface SessionActions
{
    void acquireHold();
    void releaseHold();
    void cancelStopTimeout();
    /**
     * The coordinator calls cancelStopTimeout first, so only one timeout is pending.
     */
    void armStopTimeout();
    void sendStopCommand();
    void removeNotification();
    void stopOutput();
    void teardownAudio();
    void log(String message);
}
