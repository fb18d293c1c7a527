package com.melnevo.core.authenticate.index;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Index of the pending states of single sign-on flows (OAuth, OpenID Connect, SAML): maps a random state value (CSRF
 * token or request ID) to the session it was issued for. A state is valid for {@link #STATE_VALIDITY} and can be
 * consumed once, so that a response of the identity provider can be tied to the session that started the flow and
 * cannot be replayed.
 */
@Index(name = OAuthStateIndex.NAME, valueClasses = OAuthStateIndex.OAuthState.class)
public class OAuthStateIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String NAME = "oauth-states";

	/** How long a stored state is accepted, i.e. the time a user has to sign in at the identity provider. */
	public static final Duration STATE_VALIDITY = Duration.ofMinutes(15);

	/** Name of the store lock that makes checking and consuming a state atomic. */
	private static final String STATE_LOCK = "OAUTH_STATE_LOCK";

	/** Constructor. */
	public OAuthStateIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given state for the given session context, valid for {@link #STATE_VALIDITY}. Expired states that were
	 * never consumed are removed on this occasion.
	 */
	public void storeState(String state, String sessionContext) throws StorageException {
		Instant now = Instant.now();
		OAuthState oAuthState = new OAuthState(sessionContext, now.plus(STATE_VALIDITY));
		runLocked(STATE_LOCK, () -> {
			removeExpiredStates(now);
			store.putWithString(state, StorageUtils.serialize(oAuthState));
		});
	}

	/**
	 * Consumes the given state: removes it and returns the session context it was stored for, or {@code null} if the
	 * state is unknown, was already consumed or has expired.
	 */
	public @Nullable String validateAndConsume(String state) throws StorageException {
		return computeLocked(STATE_LOCK, () -> {
			OAuthState oAuthState = StorageUtils.deserialize(store.getWithString(state));
			if (oAuthState == null) {
				return null;
			}
			store.removeWithString(state);
			if (oAuthState.isExpiredAt(Instant.now())) {
				return null;
			}
			return oAuthState.sessionContext();
		});
	}

	/** Removes all states that expired before the given point in time. */
	private void removeExpiredStates(Instant now) throws StorageException {
		List<String> expiredStates = new ArrayList<>();
		for (Pair<byte[], byte[]> entry : store.getEntriesStartingWith("")) {
			OAuthState oAuthState = StorageUtils.deserialize(entry.getSecond());
			if (oAuthState == null || oAuthState.isExpiredAt(now)) {
				expiredStates.add(StringUtils.bytesToString(entry.getFirst()));
			}
		}
		store.removeWithStrings(expiredStates);
	}

	/**
	 * A stored state: the session context it was issued for and the point in time until which it is accepted.
	 *
	 * @param sessionContext the session context the state was issued for
	 * @param validUntil     the state is not accepted after this point in time
	 */
	@IndexValueClass
	public record OAuthState(String sessionContext, Instant validUntil) implements Serializable {

		/** Whether the state is no longer accepted at the given point in time. */
		private boolean isExpiredAt(Instant instant) {
			return instant.isAfter(validUntil);
		}
	}
}
