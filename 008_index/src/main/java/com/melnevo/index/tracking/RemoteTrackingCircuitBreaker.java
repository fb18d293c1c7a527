package com.melnevo.index.tracking;

import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;

import java.time.Duration;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Decides whether remote lookups should be skipped because the remote Melnevo instance is keeping those very
 * lookups from succeeding.
 */
public class RemoteTrackingCircuitBreaker {

	/**
	 * How long to assume the remote instance will keep failing once we first see the failure.
	 */
	public static final Duration EXPECTED_REMOTE_DOWNTIME = Duration.ofMinutes(8);

	/**
	 * State lives in the index rather than in fields, so every breaker built on the same index
	 * sees the same open or closed state.
	 */
	private final RemoteTrackingStateIndex stateIndex;

	public RemoteTrackingCircuitBreaker(RemoteTrackingStateIndex stateIndex) {
		this.stateIndex = stateIndex;
	}

	/**
	 * Returns whether remote lookups should be skipped, i.e. whether the breaker is currently open.
	 */
	public boolean isOpen() throws StorageException {
		// Open-ness is only the presence of the stored timestamp; nothing here expires it after
		// EXPECTED_REMOTE_DOWNTIME, so only reset closes it.
		return stateIndex.getCircuitBreakerOpenedAtEpochMillis().isPresent();
	}

	/**
	 * Records that the remote instance appears to be failing. Returns {@code true} if the breaker was not open
	 * before, so the caller can log it once.
	 */
	public boolean markOpen(long nowEpochMillis) throws StorageException {
		// Keeps the first opening time; a later failure while already open never moves the
		// timestamp forward.
		if (isOpen()) {
			return false;
		}
		stateIndex.setCircuitBreakerOpenedAt(nowEpochMillis);
		return true;
	}

	/**
	 * Closes the breaker because the remote instance is reachable again.
	 */
	public void reset() throws StorageException {
		stateIndex.clearCircuitBreaker();
	}

	/**
	 * Returns when the breaker last opened, if it is currently open.
	 */
	public OptionalLong openedAtEpochMillis() throws StorageException {
		return stateIndex.getCircuitBreakerOpenedAtEpochMillis();
	}
}
