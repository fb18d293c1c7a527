package com.melnevo.core.authenticate;

import java.io.Serializable;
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
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Authentication sessions are persisted in an index. This index allows to query a user's session duration by his
 * session token.
 */
@Index(name = "sessions", options = EStorageOption.ENCRYPTED, valueClasses = SessionIndex.SessionEntry.class)
public class SessionIndex implements IGlobalIndex {

	/**
	 * Every operation takes the same lock, so reads, updates and bulk removals of sessions never
	 * interleave.
	 */
	private static final String LOCK_SUFFIX = "update";

	private final ValueIndex<SessionEntry> delegate;

	public SessionIndex(IStore store) {
		// Entries live in their own partition, which bulk operations such as removeAllEntries and
		// prefix scans are confined to.
		this.delegate = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "sessionEntry"));
	}

	/**
	 * Stores the given session together with the given CSRF token. If the session already exists, it is overwritten.
	 */
	public void storeSession(String sessionToken, SessionDuration sessionDuration, String csrfToken)
			throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.setValue(sessionToken, asIndexValue(sessionDuration, csrfToken)));
	}

	/** Returns the CSRF token for the given session. */
	public Optional<String> getCsrfToken(String sessionToken) throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX,
				() -> Optional.ofNullable(delegate.getValue(sessionToken)).map(SessionEntry::csrfToken));
	}

	/**
	 * Removes all sessions for all tokens of the given users. This is done in a single index transaction and returns
	 * all removed tokens.
	 */
	public List<String> removeTokensForUsers(Collection<String> usernames) throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX, () -> {

			// Session tokens are expected to begin with "username:"; the colon keeps user "al"
			// from matching tokens of user "alice".
			List<String> userTokenPrefixes = usernames.stream().map(username -> username + ":").toList();

			// Matching and deletion happen under one lock, so a session stored concurrently is
			// either removed and returned or left untouched.
			List<String> tokensToDelete = delegate.getEntriesStartingWith(userTokenPrefixes).getFirstList();
			delegate.removeValues(tokensToDelete);
			return tokensToDelete;
		});
	}

	/** Returns the session duration for the given session token or an empty optional if the session is invalid. */
	public Optional<SessionDuration> getSessionDuration(String sessionToken) throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX,
				() -> Optional.ofNullable(delegate.getValue(sessionToken)).map(SessionIndex::fromIndexValue));
	}

	/**
	 * Extends the timeout of the given session and returns the new timeout. Throws an exception if the session does
	 * not exist.
	 */
	public SessionDuration extendTimeout(String sessionToken) throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX, () -> {
			// The flag makes a missing session throw, as the method documents, instead of passing
			// null into fromIndexValue.
			SessionEntry existing = delegate.getValue(sessionToken, true);
			SessionDuration extendedTimeout = fromIndexValue(existing).getExtendedDuration();
			// The CSRF token is carried over, so extending a session never invalidates forms
			// already issued for it.
			delegate.setValue(sessionToken, asIndexValue(extendedTimeout, existing.csrfToken()));
			return extendedTimeout;
		});
	}

	/** Removes a session. */
	public void removeSession(String sessionToken) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeValue(sessionToken));
	}

	/**
	 * Removes all sessions for the given tokens. If the given collection is empty, this is a no-op.
	 */
	public void removeSessions(List<String> tokensToDelete) throws StorageException {
		// Returning early avoids taking the lock when there is nothing to remove.
		if (tokensToDelete.isEmpty()) {
			return;
		}

		delegate.runLocked(LOCK_SUFFIX, () -> delegate.removeValues(tokensToDelete));
	}

	/** Returns all session tokens together with their session durations. */
	public PairList<String, SessionDuration> getAllSessions() throws StorageException {
		return delegate.computeLocked(LOCK_SUFFIX,
				() -> delegate.getAllEntries().mapSecond(value -> fromIndexValue((SessionEntry) value)));
	}

	/**
	 * Removes all sessions that have timed out before the given instant.
	 */
	public void cleanupSessionsTimedOutBefore(Instant instant) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> {
			PairList<String, SessionDuration> allSessions = delegate.getAllEntries()
					.mapSecond(value -> fromIndexValue((SessionEntry) value));
			// Selection and removal share one lock, so a session extended meanwhile cannot be
			// deleted with its old timeout.
			List<String> sessionsToDelete = allSessions.filter((token, duration) -> duration.isTimedOutBefore(instant))
					.getFirstList();
			delegate.removeValues(sessionsToDelete);
		});
	}

	/** Removes all known sessions from the index. */
	public void removeAllSessions() throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, delegate::removeAllEntries);
	}

	private static SessionEntry asIndexValue(SessionDuration sessionDuration, String csrfToken) {
		// Instants are stored as epoch milliseconds, so any finer precision is lost on a round
		// trip.
		return new SessionEntry(sessionDuration.timeout().toEpochMilli(), sessionDuration.endOfLife().toEpochMilli(), csrfToken);
	}

	private static SessionDuration fromIndexValue(SessionEntry indexValue) {
		return new SessionDuration(
				Instant.ofEpochMilli(indexValue.timeoutMillis()),
				Instant.ofEpochMilli(indexValue.endOfLifeMillis()));
	}

	/**
	 * Stores the session duration as epoch millis together with a CSRF token that allows to check for forged requests.
	 */
	@IndexValueClass
	public static record SessionEntry(long timeoutMillis, long endOfLifeMillis, String csrfToken)
			implements Serializable {

		/**
		 * Values are serialized into the store, so changing the record's components breaks reading
		 * existing entries unless this value and the data are handled together.
		 */
		private static final long serialVersionUID = 1L;
	}
}
