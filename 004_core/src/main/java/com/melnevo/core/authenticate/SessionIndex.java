package com.melnevo.core.authenticate;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Index storing all active sessions. */
@Index(name = "sessions", options = EStorageOption.ENCRYPTED, valueClasses = { Pair.class, Long.class })
public class SessionIndex implements IGlobalIndex {

	/** Name of the lock used for all accesses to the index. */
	private static final String LOCK_SUFFIX = "update";

	/**
	 * The {@link ValueIndex} that is used to store session duration information
	 * (timeout and end of life in epoch milliseconds).
	 */
	private final ValueIndex<Pair<Long, Long>> delegate;

	/**
	 * Constructor.
	 *
	 * @param store The store to use.
	 */
	public SessionIndex(IStore store) {
		// The store is encrypted per the index annotation; values are serialized Pair instances
		// holding Long values.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Removes all tokens for the given users. Returns the affected tokens */
	public List<String> removeTokensForUsers(Collection<String> usernames) throws StorageException {
		// Lookup and removal run under one lock so that no token for these users can be stored
		// between reading the matching keys and deleting them.
		return delegate.computeLocked(LOCK_SUFFIX, () -> {
			// Tokens are stored under keys of the form "username:...", so the trailing colon keeps
			// a user named "ann" from matching tokens of a user named "anna".
			List<String> userTokenPrefixes = usernames.stream().map(username -> username + ":").toList();
			List<String> tokensToDelete = delegate.getEntriesStartingWith(userTokenPrefixes).getFirstList();
			// An empty username collection gives no prefixes; the returned list is exactly the set
			// of keys removed.
			delegate.removeValues(tokensToDelete);
			return tokensToDelete;
		});
	}

	/**
	 * Gets the session duration for a given session token. Returns an empty Optional
	 * if no duration is stored for this session token.
	 *
	 * @param sessionToken The session token to get the duration for.
	 */
	public Optional<SessionDuration> getSessionDuration(String sessionToken) throws StorageException {
		// Reads take the same lock as writes, so a caller never sees a value while it is being
		// replaced.
		return delegate.computeLocked(LOCK_SUFFIX,
				() -> Optional.ofNullable(delegate.getValue(sessionToken)).map(SessionIndex::fromIndexValue));
	}

	/** Stores session duration information for the given session token. */
	public void storeSessionDuration(String sessionToken, SessionDuration sessionDuration) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.setValue(sessionToken, asIndexValue(sessionDuration)));
	}

	/**
	 * Extends the duration for a given session
	 *
	 * @param sessionToken The session token to extend the duration for.
	 * @return The extended duration
	 */
	public SessionDuration extendTimeout(String sessionToken) throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX, () -> {
			// Read, extend and write back happen under one lock so that concurrent extensions of
			// the same session cannot overwrite each other.
			SessionDuration extendedTimeout =
					fromIndexValue(delegate.getValue(sessionToken, true)).getExtendedDuration();
			delegate.setValue(sessionToken, asIndexValue(extendedTimeout));
			return extendedTimeout;
		});
	}

	/**
	 * Removes a token.
	 */
	public void removeSession(String sessionToken) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeValue(sessionToken));
	}

	/**
	 * Removes a list of sessions.
	 * @param tokensToDelete The tokens to remove
	 */
	public void removeSessions(List<String> tokensToDelete) throws StorageException {
		// Returning early avoids taking the index lock when there is nothing to remove.
		if (tokensToDelete.isEmpty()) {
			return;
		}
		delegate.runLocked(LOCK_SUFFIX, () -> {
			delegate.removeValues(tokensToDelete);
		});
	}

	/** Returns a list of all sessions associated with their session duration. */
	public PairList<String, SessionDuration> getAllSessions() throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX, () -> delegate.getAllEntries()
				.mapSecond(SessionIndex::fromIndexValue));
	}

	/**
	 * Removes all sessions that timed out before the given instant.
	 */
	public void cleanupSessionsTimedOutBefore(Instant instant) throws StorageException {
		// Scan and removal share one lock, so a session extended concurrently cannot be deleted on
		// the basis of its old timeout.
		delegate.runLocked(LOCK_SUFFIX, () -> {
			PairList<String, SessionDuration> allSessions = delegate.getAllEntries()
					.mapSecond(SessionIndex::fromIndexValue);
			List<String> sessionsToDelete =
					allSessions.filter((token, duration) -> duration.isTimedOutBefore(instant)).extractFirstList();
			delegate.removeValues(sessionsToDelete);
		});
	}

	/**
	 * Removes all session from the index.
	 */
	public void removeAllSessions() throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, delegate::removeAllEntries);
	}

	// Stored form is a pair of epoch milliseconds, timeout first and end of life second;
	// fromIndexValue must read them in the same order. Sub-millisecond precision is dropped.
	private static Pair<Long, Long> asIndexValue(SessionDuration sessionDuration) {
		return Pair.createPair(sessionDuration.timeout().toEpochMilli(),
				sessionDuration.endOfLife().toEpochMilli());
	}

	private static SessionDuration fromIndexValue(Pair<Long, Long> indexValue) {
		return new SessionDuration(Instant.ofEpochMilli(indexValue.getFirst()),
				Instant.ofEpochMilli(indexValue.getSecond()));
	}
}
