/*
 * Copies every entry of the global "access-keys" store into "access-keys-encrypted", turning each
 * stored key into an AccessKey whose text comes from HashedStoredPasswordAuthenticator. migrate
 * reads the whole input store, builds a username-to-keys list in memory and writes it through
 * EncryptedAccessKeyIndex in one addAccessKeys call. The input store is only read, never written.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IMultiStoreMigrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the access keys, so that encrypted keys are stored in a separate store.
 */
@ThreadSafe
public class MigrateVersion129AccessKeys implements IMultiStoreMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V129;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public Set<String> getInputStoreNames() {
		return Set.of("access-keys");
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return Set.of("access-keys-encrypted");
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		ConvenientStore unmigratedAccessKeyStore = new ConvenientStore(inputStoresByName.get("access-keys"));
		ConvenientStore encryptedKeyStore = new ConvenientStore(outputStoresByName.get("access-keys-encrypted"));
		EncryptedAccessKeyIndex index = new EncryptedAccessKeyIndex(encryptedKeyStore);

		PairList<String, ArrayList<AccessKey>> accessKeysByUsername = new PairList<>();

		// An empty prefix matches every key, so all entries are loaded at once.
		PairList<byte[], byte[]> allEntries = unmigratedAccessKeyStore.getEntriesStartingWith("");
		for (Pair<byte[], byte[]> entry : allEntries) {
			// Entry keys are usernames and values are the raw key bytes, so each user ends up with
			// a one-element list.
			String username = StringUtils.bytesToString(entry.getFirst());
			AccessKey key = encryptKey(entry.getSecond());
			// The list type is ArrayList, so the unmodifiable List.of result is copied into a new
			// ArrayList.
			accessKeysByUsername.add(username, new ArrayList<>(List.of(key)));
		}

		index.addAccessKeys(accessKeysByUsername);
	}

	private AccessKey encryptKey(byte[] unencryptedKey) {
		// A new authenticator is made per key; the raw bytes go only into
		// generateNewAuthenticator, and its returned string is what the AccessKey holds.
		HashedStoredPasswordAuthenticator authenticator = new HashedStoredPasswordAuthenticator();
		String hashedKey = authenticator.generateNewAuthenticator(unencryptedKey);
		return new AccessKey(hashedKey, 1L);
	}
}
