/*
 * Lets plugin code pin, then unpin, the host's playback engine.
 */
package com.ralritra.playbackengine;

public interface PlaybackEngineHoldHost {
    void acquirePlaybackEngineHold();

    void releasePlaybackEngineHold();
}
