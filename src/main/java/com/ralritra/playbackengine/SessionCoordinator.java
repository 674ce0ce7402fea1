package com.ralritra.playbackengine;

/**
 * The foreground session's state machine.
 *
 * <p>It <strong>decides</strong>; it does not act. The effects of each transition are carried
 * out through {@link SessionActions}.
 */
final class SessionCoordinator
{
    /** Bounded wait for the orderly stop after the task was removed. */
    static final long STOP_TIMEOUT_MS = 5000;

    private final SessionActions _actions;

    private boolean _sessionLive = false;
    private boolean _audioLive = false;
    private boolean _stopRequestedByTaskRemoval = false;
    private boolean _taskRemovalForced = false;
    private boolean _stopTimedOut = false;

    public SessionCoordinator(SessionActions actions)
    {
        _actions = actions;
    }

    /** A stop is treated as a pause when both flags are set. */
    private static String resolveState(String playerState, boolean playAllowed, boolean hasNowPlaying)
    {
        // "stopped" becomes "paused" only when onPlayState's playAllowed and hasNowPlaying are
        // both true, so neither the session nor the notification is ended.
        if ("stopped".equals(playerState) && playAllowed && hasNowPlaying)
        {
            return "paused";
        }
        return playerState;
    }

    /** True while audio is live. */
    public boolean audioLive()
    {
        return _audioLive;
    }

    // --- lifecycle hooks ---

    public void onServiceAttached()
    {
        // A new service instance clears a forced teardown.
        clearTaskRemovalForced();
    }

    /**
     * The service is going away: with a session live only the audio is torn down; otherwise
     * the hold and the notification go too.
     */
    public void onServiceDetached()
    {
        if (_sessionLive)
        {
            _actions.log("service detached: a session is live; hold and notification kept");
            // Only the audio goes; the hold and notification survive for the live session.
            _actions.teardownAudio();
        }
        else
        {
            // No live session: release everything.
            releaseHold();
            _actions.teardownAudio();
            _actions.removeNotification();
        }
    }

    public void onActivityAttached()
    {
        // The user is back: drop any pending task-removal state.
        _actions.cancelStopTimeout();
        clearTaskRemoval();
    }

    /** After a task removal, ends the session if it is paused or its stop timed out. */
    public void onActivityDetached()
    {
        if (!_stopRequestedByTaskRemoval)
        {
            return;
        }
        if (!_audioLive)
        {
            _actions.log("task removed: the session was paused; ending it on the detach");
            forceEndSession();
        }
        else if (_stopTimedOut)
        {
            _actions.log("task removed: the stop never landed; ending it on the detach");
            forceEndSession();
        }
    }

    /**
     * The task was removed: unless a car is connected, the session is ended at once when
     * nothing is playing, otherwise an orderly stop is requested under a timeout.
     */
    public void onTaskRemoved(boolean connectedToCar, CarConnectionHost host, boolean activityAttached)
    {
        if (CarConnectionHost.carConnected(connectedToCar, host))
        {
            _actions.log("onTaskRemoved: car connected; playback continues");
            return;
        }

        _stopRequestedByTaskRemoval = true;
        // With the activity attached it falls through to the orderly stop, even with no audio live.
        if (!_audioLive && !activityAttached)
        {
            _actions.log("onTaskRemoved: the session was paused; ending it now");
            forceEndSession();
            return;
        }

        _actions.sendStopCommand();
        // Cancelling before arming makes a repeated task removal restart the 5000 ms window rather
        // than stack timeouts.
        _actions.cancelStopTimeout();
        _actions.armStopTimeout();
    }

    /** The bounded wait expired. */
    public void onStopTimeout(boolean activityAttached)
    {
        _actions.log("task removed: the orderly stop did not land");
        if (activityAttached)
        {
            // The session is ended when the Activity detaches (see onActivityDetached).
            _actions.log("task removed: the Activity is still up; ending on the detach");
            // Only read by onActivityDetached, which ends the session if audio is still live then.
            _stopTimedOut = true;
        }
        else
        {
            forceEndSession();
        }
    }

    // --- player callback ---

    /**
     * Applies a player state to the session and returns the verdict for the caller.
     */
    public boolean onPlayState(String playerState, boolean playAllowed, boolean hasNowPlaying)
    {
        // A null state changes nothing.
        if (playerState == null)
        {
            return false;
        }

        String state = resolveState(playerState, playAllowed, hasNowPlaying);
        switch (state)
        {
            case "playing":
            case "loading":
                // After a forced end, playback does not revive the session. The result stays true
                // until a service attach, activity attach, car connect or engine detach clears it.
                if (_taskRemovalForced)
                {
                    return true;
                }
                // A session is underway.
                _sessionLive = true;
                _audioLive = true;
                _actions.acquireHold();
                return false;

            case "paused":
                _audioLive = false;
                _actions.cancelStopTimeout();
                if (_stopRequestedByTaskRemoval)
                {
                    return endSession();
                }
                // Pauses without a pending task removal keep the session and hold.
                return _taskRemovalForced;

            case "stopped":
                _audioLive = false;
                _actions.cancelStopTimeout();
                boolean ended = endSession();
                // No pending task removal and no now-playing track: the notification is removed
                // here instead, and the result is always true.
                if (!hasNowPlaying && !ended)
                {
                    _actions.log("playback stopped with an empty queue; removing the notification");
                    _actions.removeNotification();
                    return true;
                }
                // Reached only with now-playing present or a task removal just finished.
                return ended || _taskRemovalForced;

            default:
                return _taskRemovalForced;
        }
    }

    // --- car & command hooks ---

    public void onCarConnected()
    {
        _actions.cancelStopTimeout();
        clearTaskRemoval();
    }

    public void onCarDisconnected()
    {
        // A live session keeps both the hold and the notification across the disconnect.
        if (_sessionLive)
        {
            _actions.log("car disconnected: a session is live; hold and notification kept");
            return;
        }
        // No live session: release the hold and remove the notification.
        releaseHold();
        _actions.removeNotification();
    }

    /**
     * The engine detached: the session is over.
     */
    public void onEngineDetached()
    {
        _sessionLive = false;
        _audioLive = false;
        clearTaskRemoval();
        releaseHold();
    }

    // --- internals ---

    /** Ends the session and releases the hold; returns whether a task removal was finished. */
    private boolean endSession()
    {
        _sessionLive = false;
        _audioLive = false;
        releaseHold();
        return finishTaskRemoval();
    }

    /** Completes a pending task removal by removing the notification; returns whether one
     *  was pending. */
    private boolean finishTaskRemoval()
    {
        if (!_stopRequestedByTaskRemoval)
        {
            return false;
        }
        _stopRequestedByTaskRemoval = false;
        _stopTimedOut = false;
        _actions.log("task removed: playback stopped; removing the notification");
        _actions.removeNotification();
        return true;
    }

    /** Ends the session at once: marks the teardown as forced, stops output and removes the
     *  notification. */
    private void forceEndSession()
    {
        // Clearing the pending flags first makes a later onActivityDetached a no-op.
        _stopRequestedByTaskRemoval = false;
        _stopTimedOut = false;
        _actions.log("task removed: taking the engine back");
        _sessionLive = false;
        _audioLive = false;
        _taskRemovalForced = true;
        releaseHold();
        _actions.stopOutput();
        _actions.removeNotification();
    }

    /** The user is back: drop any pending task-removal state. */
    private void clearTaskRemoval()
    {
        _stopRequestedByTaskRemoval = false;
        _stopTimedOut = false;
        clearTaskRemovalForced();
    }

    private void clearTaskRemovalForced()
    {
        if (_taskRemovalForced)
        {
            _actions.log("forced teardown cleared; the user started something new");
        }
        _taskRemovalForced = false;
    }

    private void releaseHold()
    {
        // Every release also cancels the stop timeout, so it cannot fire after the session ended
        // through these paths.
        _actions.cancelStopTimeout();
        _actions.releaseHold();
    }

    // --- accessors ---

    public boolean sessionLive()
    {
        return _sessionLive;
    }

    public boolean stopRequestedByTaskRemoval()
    {
        return _stopRequestedByTaskRemoval;
    }

    public boolean taskRemovalForced()
    {
        return _taskRemovalForced;
    }
}
