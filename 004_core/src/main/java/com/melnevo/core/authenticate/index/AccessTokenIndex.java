package com.melnevo.core.authenticate.index;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index that stores an access token. Note that no data is synchronized between
 * nodes.
 */
@Index(name = AccessTokenIndex.NAME, options = {
		EStorageOption.COMPRESSED }, valueClasses = AccessTokenIndex.AccessToken.class)
public class AccessTokenIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String NAME = "access-tokens";

	/**
	 * Constructor.
	 */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/**
	 * Get a corresponding access token. The factory is invoked when no access token is
	 * stored or the stored access token would not be valid until the given minimum
	 * validity duration is exceeded. Does not synchronize between nodes.
	 */
	public <X extends Exception> String getOrCreateToken(String tokenName, Duration minimumValidityDuration,
			IFactory<AccessToken, X> tokenFactory) throws StorageException, X {
		// A missing key deserializes to null and falls through to creating a token.
		AccessToken storedToken = StorageUtils.deserialize(store.getWithString(tokenName));
		// Renews early: a token expiring within the minimum duration is replaced, e.g. with 5
		// minutes minimum a token valid for 3 more minutes is recreated.
		if (storedToken == null || !storedToken.stillValidIn(minimumValidityDuration)) {
			storedToken = tokenFactory.create();
			// Written only to this node's store; read and write are not atomic, so concurrent
			// callers may both create tokens and the last write wins.
			store.putWithString(tokenName, StorageUtils.serialize(storedToken));
		}
		return storedToken.getToken();
	}

	/** Removes a token from the index. */
	public void removeToken(String tokenName) throws StorageException {
		store.removeWithString(tokenName);
	}

	/**
	 * Access token with the point in time until which it is valid.
	 */
	@IndexValueClass
	public static class AccessToken implements Serializable {

		private static final long serialVersionUID = 1L;
		private final String token;
		private final Instant validTo;

		public AccessToken(String token, Instant validTo) {
			this.token = token;
			this.validTo = validTo;
		}

		/**
		 * Strict comparison: a token expiring exactly at now plus duration counts as invalid.
		 */
		private boolean stillValidIn(Duration duration) {
			return Instant.now().plus(duration).isBefore(validTo);
		}

		/** The token value. */
		public String getToken() {
			return token;
		}

		/** Validity date of the token. */
		public Instant getValidTo() {
			return validTo;
		}
	}
}
