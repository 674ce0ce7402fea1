package androidauto.pigeon;

import kotlin.jvm.functions.Function0;

/**
 * Retry scheduler with exponential backoff.
 *
 * Backoff policy:
 * - Minimum delay: 750ms
 * - Base delay of 20s (foreground) or 3s, doubled for each consecutive attempt
 * - Max retries: 4 consecutive attempts before stopping
 * - After stopping: 5-minute cooldown before allowing retries again
 *
 * All timing goes through an injectable clock for deterministic testing.
 */
public final class RetryBackoff {
    /**
     * Every delay is a difference of two clock.invoke() readings, so all readings must share one
     * millisecond time base.
     */
    public final Function0<Long> clock;

    /**
     * Floor for every returned delay, and the delay used while no successful response has been
     * recorded.
     */
    private static final long INITIAL_DELAY_MS = 750;
    /**
     * Counted by nextDelay only: the 4th consecutive counted call moves the state to Stopped.
     */
    private static final int MAX_RETRIES = 4;
    private static final long COOLDOWN_MS = 5 * 60 * 1000; // 5 minutes
    /**
     * Applies only between nextDelay calls; peekDelay neither reads nor updates lastCheckMs.
     */
    private static final long GAP_DETECTION_THRESHOLD_MS = 60_000; // 60s forces reset

    /** Whether a request is currently in flight (for re-entrancy guard). */
    public boolean inFlight;

    /**
     * Fresh, then Retrying(1..3), then Stopped(sinceMs). It returns to Fresh on reset, when the
     * cooldown expires, or after a gap of 60s or more between nextDelay calls.
     */
    public BackoffState state;

    /** Clock time in ms of the last recorded success. */
    public Long lastSuccessMs;

    /** Last time nextDelay was called — used for gap detection. */
    public long lastCheckMs;

    public RetryBackoff() {
        this(ElapsedRealtimeClock.INSTANCE);
    }

    /**
     * lastCheckMs starts at half of Long.MIN_VALUE so that now minus it exceeds the gap threshold
     * without overflowing a long.
     */
    public RetryBackoff(Function0<Long> nowMs) {
        this.clock = nowMs;
        this.state = BackoffState.Fresh.INSTANCE;
        // Far in the past, so the first call always counts as a gap.
        this.lastCheckMs = Long.MIN_VALUE / 2;
    }

    /**
     * Value-like states: Fresh is a singleton, and the others compare by their single field.
     */
    public interface BackoffState {
        final class Fresh implements BackoffState {
            public static final Fresh INSTANCE = new Fresh();

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Fresh)) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                return -1800201354;
            }

            @Override
            public String toString() {
                return "Fresh";
            }
        }

        final class Retrying implements BackoffState {
            public final int attempts;

            public Retrying(int attempts) {
                this.attempts = attempts;
            }

            public final int getAttempts() {
                return attempts;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Retrying)) {
                    return false;
                }
                Retrying other = (Retrying) o;
                return attempts == other.attempts;
            }

            @Override
            public int hashCode() {
                return Integer.hashCode(attempts);
            }

            @Override
            public String toString() {
                return "Retrying(attempts=" + attempts + ")";
            }
        }

        final class Stopped implements BackoffState {
            public final long sinceMs;

            public Stopped(long sinceMs) {
                this.sinceMs = sinceMs;
            }

            public final long getSinceMs() {
                return sinceMs;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof Stopped)) {
                    return false;
                }
                Stopped other = (Stopped) o;
                return sinceMs == other.sinceMs;
            }

            @Override
            public int hashCode() {
                return Long.hashCode(sinceMs);
            }

            @Override
            public String toString() {
                return "Stopped(sinceMs=" + sinceMs + ")";
            }
        }
    }

    /**
     * Reset to initial state.
     * When [recordSuccess] is true, also records the current time as the last success time.
     */
    public final void reset(boolean recordSuccess) {
        // Clearing the guard here lets the next nextDelay or peekDelay call through even if a
        // request was still pending.
        inFlight = false;
        state = BackoffState.Fresh.INSTANCE;
        if (recordSuccess) {
            lastSuccessMs = clock.invoke();
        }
    }

    /**
     * Signal that a request completed (success or failure).
     * Clears the in-flight guard and optionally records the last success time.
     */
    public final void onResponse(boolean success) {
        inFlight = false;
        if (success) {
            lastSuccessMs = clock.invoke();
        }
    }

    /**
     * Compute the next delay before sending another retry request.
     *
     * Returns null to signal "don't retry yet" (either re-entrancy blocked
     * or in cooldown). Returns a non-null delay in milliseconds when the
     * caller should fire the next request.
     *
     * Side effect: sets [inFlight] to true when returning non-null.
     *
     * @param foreground Selects the 20s base delay instead of 3s.
     */
    public final Long nextDelay(boolean foreground) {
        // Only onResponse or reset clears inFlight, so no further delay is handed out until the
        // pending request reports back.
        if (inFlight) {
            return null;
        }

        long now = clock.invoke();

        // Updated before the state checks, so a call that returns null during cooldown still
        // counts as activity for gap detection.
        long prevCheckMs = lastCheckMs;
        lastCheckMs = now;

        BackoffState currentState = state;
        // Stopped is checked first, so a long gap cannot cut the cooldown short.
        if (currentState instanceof BackoffState.Stopped) {
            if (now - ((BackoffState.Stopped) currentState).getSinceMs() < COOLDOWN_MS) {
                return null; // still in cooldown
            }
            // Cooldown expired — reset
            state = BackoffState.Fresh.INSTANCE;
        } else if (now - prevCheckMs >= GAP_DETECTION_THRESHOLD_MS) {
            // Gap detection: a long pause since the previous call resets the backoff.
            state = BackoffState.Fresh.INSTANCE;
        }

        Long lastSuccessMs = this.lastSuccessMs;
        // The attempt counter only advances once a success has been recorded; until then every
        // call returns 750ms.
        if (lastSuccessMs == null) {
            // No response recorded yet — use the minimum delay
            inFlight = true;
            return INITIAL_DELAY_MS;
        }

        BackoffState updatedState = state;
        int retries = updatedState instanceof BackoffState.Retrying
                ? ((BackoffState.Retrying) updatedState).getAttempts()
                : 0;
        int nextRetries = retries + 1;
        // Example: three earlier counted calls leave Retrying(3). This call makes 4 and switches
        // to Stopped, yet still returns a delay, shifted by 3.
        state = nextRetries < MAX_RETRIES
                ? new BackoffState.Retrying(nextRetries)
                : new BackoffState.Stopped(clock.invoke());
        inFlight = true;
        long foregroundRaw = foreground ? 20_000L : 3_000L;
        long elapsedSinceReceived = clock.invoke() - lastSuccessMs;
        // Base shifted by the attempts made before this call, minus the time since the last
        // success. Example: foreground, retries 2, 5000ms elapsed gives (20000 << 2) - 5000 =
        // 75000. Background, retries 0, 2500ms elapsed gives 500, which is raised to 750.
        return Math.max(INITIAL_DELAY_MS, (foregroundRaw << retries) - elapsedSinceReceived);
    }

    /**
     * Compute the delay for a request without advancing the retry count.
     *
     * Returns null while a request is in flight or during cooldown.
     * Sets [inFlight] to true when returning non-null, same as [nextDelay].
     * The caller must still call [onResponse] when done.
     */
    public final Long peekDelay(boolean foreground) {
        if (inFlight) {
            return null;
        }
        BackoffState currentState = state;
        // Unlike nextDelay, an expired Stopped state is left in place here; only the cooldown
        // check is repeated.
        if (currentState instanceof BackoffState.Stopped
                && clock.invoke() - ((BackoffState.Stopped) currentState).getSinceMs() < COOLDOWN_MS) {
            return null;
        }
        // Guard: set inFlight so caller knows a request is expected
        inFlight = true;
        Long lastSuccess = lastSuccessMs;
        if (lastSuccess != null) {
            long foregroundRaw = foreground ? 20_000L : 3_000L;
            long elapsed = clock.invoke() - lastSuccess;
            // No shift is applied: this is the base delay of a first attempt, minus the time since
            // the last success.
            return Math.max(INITIAL_DELAY_MS, foregroundRaw - elapsed);
        }
        return INITIAL_DELAY_MS;
    }
}
