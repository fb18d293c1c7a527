package com.melnevo.core.authenticate.openid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the relation between username and OpenID Connect session ids for active OpenID Connect sessions.
 * <p/>
 * Lookups by {@code sub} and {@code sid} reference the username.
 * <p/>
 * For a single user there can only be one session at a time.
 */
@Index(name = OpenIdSessionIndex.NAME, options = EStorageOption.ENCRYPTED, valueClasses = {
		OpenIdSessionIndex.LoginData.class
})
public class OpenIdSessionIndex extends IndexBase implements IGlobalIndex {

	public static final String NAME = "openid-sub-sid";

	// These suffixes keep the user, sub and sid entries apart within one store. For example,
	// "alice:melnevo-user", "x1:sub" and "x1:sid" stay distinct even when a sub and a sid share
	// the value "x1".
	private static final String MELNEVO_USER_KEY_SUFFIX = ":melnevo-user";

	private static final String OPENID_SUB_KEY_SUFFIX = ":sub";

	private static final String OPENID_SID_KEY_SUFFIX = ":sid";

	/**
	 * Login data of a user authenticated via OpenID Connect: the `sub` and `sid` values, the id token and the name of
	 * the authenticator under which the session was started.
	 */
	@IndexValueClass
	public static class LoginData implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The OpenID Connect subject identifier of the End-User. */
		private final @Nullable String sub;

		/** Session ID of the OpenID Connect session. */
		private final @Nullable String sid;

		/** The id token returned by the OpenID Connect provider. */
		private final @Nullable String idToken;

		/** Name of the authenticator which authenticated this user. */
		private final String authenticatorName;

		/**
		 * Only idToken is checked for null here; sub and sid may be null or empty.
		 */
		public LoginData(@Nullable String sub, @Nullable String sid, String idToken, String authenticatorName) {
			this.sub = sub;
			this.sid = sid;
			this.idToken = Objects.requireNonNull(idToken, "idToken");
			this.authenticatorName = authenticatorName;
		}

		/**
		 * @see #sub
		 */
		public @Nullable String getSub() {
			return sub;
		}

		/**
		 * @see #sid
		 */
		public @Nullable String getSid() {
			return sid;
		}

		/**
		 * @see #idToken
		 */
		public Optional<String> getIdToken() {
			// The value is wrapped in an Optional even though the constructor rejects a null id
			// token.
			return Optional.ofNullable(idToken);
		}

		/** Returns the name of the authenticator which authenticated this user. */
		public String getAuthenticatorName() {
			return authenticatorName;
		}

	}

	public OpenIdSessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the login data stored for the given user.
	 *
	 * @see #storeLoginDataForUser(String, LoginData)
	 */
	public Optional<LoginData> getLoginDataForUser(String username) throws StorageException {
		// The result is empty when the stored value deserializes to null.
		return Optional
				.ofNullable((LoginData) StorageUtils.deserialize(store.getWithString(OpenIdSessionIndex.getMelnevoUserKey(username))));
	}

	// This resolves to the username stored by storeLoginDataForUser, not to the login data itself.
	public Optional<String> getUserForSub(String sub) throws StorageException {
		return Optional.ofNullable((String) StorageUtils.deserialize(store.getWithString(OpenIdSessionIndex.getOpenIdSubKey(sub))));
	}

	public Optional<String> getUserForSid(String sid) throws StorageException {
		return Optional.ofNullable((String) StorageUtils.deserialize(store.getWithString(OpenIdSessionIndex.getOpenIdSidKey(sid))));
	}

	/**
	 * Stores the login data for the given user, along with lookups from its {@code sub} and {@code sid} to the
	 * username.
	 *
	 * @param username
	 * 		The name of the user for whom the data is stored.
	 * @param loginData
	 * 		Information about the logged in user.
	 */
	public void storeLoginDataForUser(String username, LoginData loginData) throws StorageException {
		// Only the user entry is replaced. Lookups written for an earlier sub or sid of this user
		// stay until removeDataByUsername runs, and that method only finds the current ones.
		store.putWithString(OpenIdSessionIndex.getMelnevoUserKey(username), StorageUtils.serialize(loginData));
		// A null or empty sub or sid gets no lookup entry, so it cannot be resolved afterwards.
		if (!StringUtils.isEmpty(loginData.sub)) {
			store.putWithString(OpenIdSessionIndex.getOpenIdSubKey(loginData.sub), StorageUtils.serialize(username));
		}
		if (!StringUtils.isEmpty(loginData.sid)) {
			store.putWithString(OpenIdSessionIndex.getOpenIdSidKey(loginData.sid), StorageUtils.serialize(username));
		}
	}

	/**
	 * Removes the login data and the lookups associated with the given user.
	 */
	public void removeDataByUsername(String username) throws StorageException {
		// The lookup keys are derived from the currently stored login data. If there is no user
		// entry, nothing is removed, including any sub or sid lookups.
		Optional<LoginData> loginData = getLoginDataForUser(username);
		if (loginData.isPresent()) {
			List<String> keysToDelete = new ArrayList<>();

			keysToDelete.add(OpenIdSessionIndex.getMelnevoUserKey(username));
			if (!StringUtils.isEmpty(loginData.get().sub)) {
				keysToDelete.add(OpenIdSessionIndex.getOpenIdSubKey(loginData.get().sub));
			}
			if (!StringUtils.isEmpty(loginData.get().sid)) {
				keysToDelete.add(OpenIdSessionIndex.getOpenIdSidKey(loginData.get().sid));
			}

			// All keys for the user are removed in a single call.
			store.removeWithStrings(keysToDelete);
		}
	}

	/** Generates a key for a given user name. */
	private static String getMelnevoUserKey(String username) {
		return username + OpenIdSessionIndex.MELNEVO_USER_KEY_SUFFIX;
	}

	/** Generates a key for a given sub. */
	private static String getOpenIdSubKey(String sub) {
		return sub + OpenIdSessionIndex.OPENID_SUB_KEY_SUFFIX;
	}

	/** Generates a key for a given sid. */
	private static String getOpenIdSidKey(String sid) {
		return sid + OpenIdSessionIndex.OPENID_SID_KEY_SUFFIX;
	}

}
