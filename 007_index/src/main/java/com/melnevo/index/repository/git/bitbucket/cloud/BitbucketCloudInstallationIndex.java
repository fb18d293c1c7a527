/*
 * Global, backed-up store of Bitbucket Cloud app installations. Each installation is serialized
 * and stored twice: once under a username-prefixed key and once under a client-key-prefixed key.
 * Adding and removing always touch both keys, so either lookup method can find the same
 * installation. Listing scans only the username prefix, so each stored installation is returned
 * once instead of twice.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A global index for managing Bitbucket Cloud {@link BitbucketCloudInstallationIndex.BitbucketInstallation}s.
 */
@Index(
		name = BitbucketCloudInstallationIndex.NAME,
		options = {EStorageOption.BACKUP},
		valueClasses = BitbucketCloudInstallationIndex.BitbucketInstallation.class
)
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	// Referenced by the @Index annotation as the index name.
	public static final String NAME = "bitbucket-installations";
	// The two prefixes keep the key spaces apart. For example, username "u" maps to
	// "app-installation-username:u" and client key "k" maps to "app-installation-client-key:k".
	private static final String USERNAME_KEY_PREFIX = "app-installation-username:";
	private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the contents of this index.
	 */
	public List<BitbucketInstallation> getAllInstallations() throws StorageException {
		List<BitbucketInstallation> result = new ArrayList<>();
		// Scanning only the username prefix skips the second copy stored under the client-key
		// prefix.
		PairList<byte[], byte[]> pairs = store.getEntriesStartingWith(USERNAME_KEY_PREFIX);
		for (Pair<byte[], byte[]> pair : pairs) {
			result.add((BitbucketInstallation) StorageUtils.deserialize(pair.getSecond()));
		}
		return result;
	}

	/**
	 * Adds the {@link BitbucketInstallation} to the index.
	 */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		// Two separate put calls write the same serialized installation, first under its username
		// key and then under its client-key key.
		addInstallations(PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));

		addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
	}

	private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation) throws StorageException {
		// mapSecond serializes each installation while the keys stay strings, which is what
		// putWithStrings takes.
		store.putWithStrings(keyToInstallation.mapSecond(StorageUtils::serialize));
	}

	/**
	 * Removes the {@link BitbucketInstallation} from the index.
	 */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		// Both keys are rebuilt from the given object. Its username and client key must match the
		// stored ones for both entries to be removed.
		String key = generateUsernameIndexKey(installation.getInstallationUsername());
		store.removeWithString(key);

		key = generateClientKeyIndexKey(installation.getClientKey());
		store.removeWithString(key);
	}

	/**
	 * Retrieve the {@link BitbucketInstallation} for the given team or username, if any.
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(String installationTeamOrUsername)
			throws StorageException {
		String usernameKey = generateUsernameIndexKey(installationTeamOrUsername);

		return getBitbucketInstallationForKey(usernameKey);
	}

	public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(String clientKey)
			throws StorageException {
		String clientKeyKey = generateClientKeyIndexKey(clientKey);

		return getBitbucketInstallationForKey(clientKeyKey);
	}

	private Optional<BitbucketInstallation> getBitbucketInstallationForKey(String key) throws StorageException {
		// A null result means the key is absent, which gives an empty Optional instead of a
		// deserialization attempt.
		byte[] value = store.getWithString(key);

		if (value == null) {
			return Optional.empty();
		}
		return Optional.of((BitbucketInstallation) StorageUtils.deserialize(value));
	}

	private static String generateUsernameIndexKey(String username) {
		return USERNAME_KEY_PREFIX + username;
	}

	private static String generateClientKeyIndexKey(String installationClientKey) {
		return CLIENT_KEY_PREFIX + installationClientKey;
	}

	/**
	 * JSON object from which we only need the information needed to get an access token.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class BitbucketInstallation implements Serializable {

		/**
		 * Fixed serial version for objects serialized into the store.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty(value = "clientKey")
		private String clientKey;

		/**
		 * Nullable, since the JSON may omit it; callers of getSharedSecret must handle null.
		 */
		@JsonProperty(value = "sharedSecret")
		private @Nullable String sharedSecret;

		@JsonProperty(value = "principal")
		private Principal principal;

		public String getClientKey() {
			return clientKey;
		}

		public @Nullable String getSharedSecret() {
			return sharedSecret;
		}

		/**
		 * The username is the principal's uuid value and not a separate name property.
		 */
		public String getInstallationUsername() {
			return principal.getUsername();
		}

		/**
		 * Public no-argument constructor, so Jackson can create the object and fill the annotated
		 * fields.
		 */
		public BitbucketInstallation() {
		}

		/**
		 * Package-private constructor that stores the given username as the principal's uuid.
		 */
		BitbucketInstallation(String username, String clientKey, String sharedSecret) {
			this.principal = new Principal();
			this.principal.uuid = username;
			this.clientKey = clientKey;
			this.sharedSecret = sharedSecret;
		}
	}

	// Nested, serializable principal from the installation JSON; only its "uuid" property is read.
	@IndexValueClass(containedInBackup = true)
	private static class Principal implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty(value = "uuid")
		private String uuid;

		public String getUsername() {
			return uuid;
		}
	}

}
