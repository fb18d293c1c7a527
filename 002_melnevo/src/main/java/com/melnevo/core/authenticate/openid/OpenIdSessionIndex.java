package com.melnevo.core.authenticate.openid;

import java.io.Serializable;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Index for OpenID session data. */
@Index(name = OpenIdSessionIndex.NAME, options = EStorageOption.ENCRYPTED, valueClasses = OpenIdSessionIndex.LoginData.class)
public class OpenIdSessionIndex extends IndexBase implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index name. */
	public static final String NAME = "openid-sessions";

	private final ConvenientStore loginDataStore;
	private final ConvenientStore subToUserStore;
	private final ConvenientStore sidToUserStore;
	private final ConvenientStore idTokenStore;
	private final ConvenientStore refreshTokenStore;

	/** Creates a new OpenID session index. */
	public OpenIdSessionIndex(IStore store) {
		super(store);
		this.loginDataStore = new ConvenientStore(new DelegatingPartitionStore(store, "login-data"));
		this.subToUserStore = new ConvenientStore(new DelegatingPartitionStore(store, "sub-to-user"));
		this.sidToUserStore = new ConvenientStore(new DelegatingPartitionStore(store, "sid-to-user"));
		this.idTokenStore = new ConvenientStore(new DelegatingPartitionStore(store, "id-token"));
		this.refreshTokenStore = new ConvenientStore(new DelegatingPartitionStore(store, "refresh-token"));
	}

	/**
	 * Returns the login data for the given Melnevo username, if existent.
	 */
	public Optional<LoginData> getLoginDataForUser(String username) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(loginDataStore.getWithString(username)));
	}

	/**
	 * Returns the Melnevo username for the given subscriber, if logged in.
	 */
	public Optional<String> getUserForSub(String sub) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(subToUserStore.getWithString(sub)));
	}

	/**
	 * Returns the Melnevo username for the given session ID, if logged in.
	 */
	public Optional<String> getUserForSid(String sid) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(sidToUserStore.getWithString(sid)));
	}

	/**
	 * Stores the given login data for the given Melnevo username.
	 *
	 * @throws StorageException if storing was unsuccessful
	 */
	public void storeLoginDataForUser(String username, LoginData loginData) throws StorageException {
		loginDataStore.putWithString(username, StorageUtils.serialize(loginData));

		if (!StringUtils.isEmpty(loginData.sub)) {
			subToUserStore.putWithString(loginData.sub, StorageUtils.serialize(username));
		}
		if (!StringUtils.isEmpty(loginData.sid)) {
			sidToUserStore.putWithString(loginData.sid, StorageUtils.serialize(username));
		}
	}

	/**
	 * Removes all data associated with the given Melnevo username from this index.
	 *
	 * @throws StorageException if removing from storage was unsuccessful
	 */
	public void removeDataByUsername(String username) throws StorageException {
		Optional<LoginData> loginData = getLoginDataForUser(username);

		// Only remove data if login data exists for the user.
		if (loginData.isPresent()) {
			loginDataStore.removeWithString(username);
			if (!StringUtils.isEmpty(loginData.get().sub)) {
				subToUserStore.removeWithString(loginData.get().sub);
			}
			if (!StringUtils.isEmpty(loginData.get().sid)) {
				sidToUserStore.removeWithString(loginData.get().sid);
			}

			idTokenStore.removeWithString(username);
			refreshTokenStore.removeWithString(username);
		}
	}

	/**
	 * Returns the ID token for the given Melnevo username, if existent.
	 */
	public Optional<String> getIdTokenForUser(String username) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(idTokenStore.getWithString(username)));
	}

	/**
	 * Stores the given ID token for the given Melnevo username.
	 *
	 * @throws StorageException if storing was unsuccessful
	 */
	public void storeIdTokenForUser(String username, String idToken) throws StorageException {
		CCSMAssert.isNotNull(idToken);
		Optional<LoginData> loginData = getLoginDataForUser(username);

		if (loginData.isPresent()) {
			idTokenStore.putWithString(username, StorageUtils.serialize(idToken));
		} else {
			LOGGER.error("Tried storing ID token for user that is not logged in. No token was stored.");
		}
	}

	/**
	 * Removes the ID token associated with the given Melnevo username from storage.
	 *
	 * @throws StorageException if removing from storage was unsuccessful
	 */
	public void removeIdTokenForUser(String username) throws StorageException {
		idTokenStore.removeWithString(username);
	}

	/**
	 * Returns the refresh token for the given Melnevo username, if existent.
	 */
	public Optional<String> getRefreshTokenForUser(String username) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(refreshTokenStore.getWithString(username)));
	}

	/**
	 * Stores the given refresh token for the given Melnevo username.
	 *
	 * @throws StorageException if storing was unsuccessful
	 */
	public void storeRefreshTokenForUser(String username, String refreshToken) throws StorageException {
		Optional<LoginData> loginData = getLoginDataForUser(username);

		if (loginData.isPresent()) {
			refreshTokenStore.putWithString(username, StorageUtils.serialize(refreshToken));
		} else {
			LOGGER.error("Tried storing refresh token for user that is not logged in. No token was stored.");
		}
	}

	/**
	 * Removes the refresh token associated with the given Melnevo username from storage.
	 *
	 * @throws StorageException if removing from storage was unsuccessful
	 */
	public void removeRefreshTokenForUser(String username) throws StorageException {
		refreshTokenStore.removeWithString(username);
	}

	/**
	 * Login data that is stored for every logged-in user.
	 */
	@IndexValueClass
	public static class LoginData implements Serializable {

		private static final long serialVersionUID = 1;

		private final @Nullable String sub;
		private final @Nullable String sid;
		private final String authenticatorName;

		/** Creates and initializes new session data. */
		public LoginData(@Nullable String sub, @Nullable String sid, String authenticatorName) {
			this.sub = sub;
			this.sid = sid;
			this.authenticatorName = authenticatorName;
		}

		/**
		 * sub (short for <em>subscriber</em>), is an identifier assigned by an openid provider.
		 * <p>
		 * It is encoded into the ID token.
		 * <p>
		 * It uniquely identifies a user for that Provider by the given username, and stays constant over multiple logins.
		 *
		 * @return the sub.
		 */
		public @Nullable String getSub() {
			return this.sub;
		}

		/**
		 * sid (short for <em>session id</em>), is an identifier assigned by an openid provider.
		 * <p>
		 * It is encoded into the ID token.
		 * <p>
		 * It uniquely identifies the session a user has with the Provider, and changes upon sequent logins by the
		 * same user.
		 *
		 * @return the sid.
		 */
		public @Nullable String getSid() {
			return this.sid;
		}

		/** The name of the authenticator used by the currently logged-in user. */
		public String getAuthenticatorName() {
			return this.authenticatorName;
		}
	}
}
