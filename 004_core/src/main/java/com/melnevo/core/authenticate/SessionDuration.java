package com.melnevo.core.authenticate;

import com.melnevo.core.config.MelnevoSystemProperties;

import java.time.Duration;
import java.time.Instant;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Helper class for a {@link User} session in the store layer, that abstracts how the duration of these sessions
 * is calculated and checks whether it timed out.
 */
public record SessionDuration(Instant timeout, Instant endOfLife) {

    /**
     * Default duration before a session times out when there is no user activity in that time.
     * As long as the user remains active it gets extended up to the session end of life, defined by
     * {@link SessionDuration#DEFAULT_MAX_DURATION} or {@link SessionDuration#STAY_LOGGED_IN_MAX_DURATION}.
     */
    @VisibleForTesting
    static final Duration IDLE_TIMEOUT_DURATION = Duration
            .ofMinutes(MelnevoSystemProperties.SESSION_IDLE_TIMEOUT_DURATION.getValue().intValue());

    /**
     * Default duration until a session's end of life when "Stay logged in" is checked.
     */
    @VisibleForTesting
    static final Duration STAY_LOGGED_IN_MAX_DURATION = Duration.ofDays(30);

    /**
     * Default duration after which a session ends and the user has to re-authenticate even if the session is still active.
     */
    @VisibleForTesting
    static final Duration DEFAULT_MAX_DURATION = Duration
            .ofHours(MelnevoSystemProperties.SESSION_MAX_DURATION.getValue().intValue());

    /**
     * Constructor that enforces the invariant that the timeout can not be after the end of life.
     */
    public SessionDuration(Instant timeout, Instant endOfLife) {
        // Clamping keeps timeout no later than endOfLife; for example, a timeout 30 minutes from
        // now with end of life in 10 minutes becomes 10 minutes.
        this.endOfLife = endOfLife;
        if (timeout.isAfter(endOfLife)) {
            this.timeout = endOfLife;
        } else {
            this.timeout = timeout;
        }
    }

    /**
     * Builds a session duration with the {@link SessionDuration#DEFAULT_MAX_DURATION} end of
     * life or {@link SessionDuration#STAY_LOGGED_IN_MAX_DURATION} in case stay logged in is set.
     *
     * @param stayLoggedIn indicates if the session requires a longer deadline than the default.
     */
    public static SessionDuration withDefaultTimeout(boolean stayLoggedIn) {
        if (stayLoggedIn) {
            // Timeout equals end of life, so a stay-logged-in session does not time out when idle
            // and lasts the full 30 days.
            Instant stayLoggedInTimeout = DateTimeUtils.now().plus(STAY_LOGGED_IN_MAX_DURATION);
            return new SessionDuration(stayLoggedInTimeout, stayLoggedInTimeout);
        }
        return withExplicitEndOfLife(DEFAULT_MAX_DURATION);
    }

    /** Builds a session duration with a specific end of life after the given duration from now. */
    public static SessionDuration withExplicitEndOfLife(Duration untilEndOfLife) {
        Instant now = DateTimeUtils.now();
        return new SessionDuration(now.plus(IDLE_TIMEOUT_DURATION), now.plus(untilEndOfLife));
    }

    /** Calculates a new session duration from this one with {@link SessionDuration#IDLE_TIMEOUT_DURATION} from now on. */
    public SessionDuration getExtendedDuration() {
        // Extension moves the idle timeout forward but never past the fixed end of life, which the
        // constructor enforces.
        return new SessionDuration(DateTimeUtils.now().plus(IDLE_TIMEOUT_DURATION), endOfLife());
    }

    /** Returns the remaining lifetime of this session duration. Negative if it has already timed out. */
    public Duration getDurationUntilTimeout() {
        return Duration.between(DateTimeUtils.now(), timeout());
    }

    /**
     * Returns whether this session is still active now which depends on whether it timed out not yet.
     *
     * @see #isTimedOutBefore(Instant)
     */
    public boolean isSessionActive() {
        return !isTimedOutBefore(DateTimeUtils.now());
    }

    /**
     * Returns whether this session timed out before the given instant, i.e. the given instant
     * is after the timeout, in which case the session has timed out.
     */
    public boolean isTimedOutBefore(Instant instant) {
        // Strictly before, so a session whose timeout equals the given instant still counts as
        // active.
        return timeout().isBefore(instant);
    }
}
