package com.melnevo.core.authenticate.melnevo.accesskeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = EncryptedAccessKeyIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class EncryptedAccessKeyIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "access-keys-encrypted";

	private final ValueIndex<ArrayList<AccessKey>> delegate;

	public EncryptedAccessKeyIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	public @NonNull List<AccessKey> getAccessKeys(String username) throws StorageException {
		String usernameKey = computeKey(username);
		ArrayList<AccessKey> accessKeys = delegate.getValue(usernameKey);
		return CollectionUtils.emptyIfNull(accessKeys);
	}

	public void addAccessKey(String username, AccessKey accessKey) throws StorageException {
		String usernameKey = computeKey(username);
		ArrayList<AccessKey> accessKeys = delegate.getValue(usernameKey);
		if (accessKeys == null) {
			accessKeys = new ArrayList<>();
		}
		accessKeys.add(accessKey);
		delegate.setValue(usernameKey, accessKeys);
	}

	/**
	 * Add multiple accessKeys at once. If a user already has keys, these are updated
	 * with the combination of the new and the old keys.
	 */
	public void addAccessKeys(PairList<String, ArrayList<AccessKey>> accessKeysByUsername) throws StorageException {
		PairList<String, ArrayList<AccessKey>> accessKeysByUsernameLowercase = new PairList<>();
		for (Pair<String, ArrayList<AccessKey>> entry : accessKeysByUsername) {
			String usernameKey = computeKey(entry.getFirst());
			accessKeysByUsernameLowercase.add(new Pair<>(usernameKey, entry.getSecond()));
		}
		delegate.setOrMergeValues(accessKeysByUsernameLowercase,
				(existing, newAccessKeys) -> new ArrayList<>(CollectionUtils.unionList(existing, newAccessKeys)));
	}

	public void removeAccessKey(String username) throws StorageException {
		delegate.removeValue(computeKey(username));
	}

	/**
	 * Removes the provided accessKeyIds from the list of keys of this user.
	 *
	 * @param username        the user's name
	 * @param accessKeyIdsSet to be removed access keys by their ID
	 */
	public void removeAccessKeys(String username, Set<String> accessKeyIdsSet) throws StorageException {
		String usernameKey = computeKey(username);
		ArrayList<AccessKey> accessKeys = delegate.getValue(usernameKey);

		// if no keys are stored for this user, we return
		if (accessKeys == null) {
			return;
		}

		accessKeys.removeIf(accessKey -> accessKeyIdsSet.contains(accessKey.getId().toString()));
		delegate.setValue(usernameKey, accessKeys);
	}

	private static String computeKey(String username) {
		return username.toLowerCase();
	}

}
