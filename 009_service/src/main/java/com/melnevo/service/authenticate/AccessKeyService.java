/*
 * Manages a user's access keys through the global EncryptedAccessKeyIndex: creating a new random
 * key, listing metadata for stored keys, and removing selected or all keys. Each method opens the
 * index afresh and delegates to it.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyDTO;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/users/{user}/access-key")
public class AccessKeyService extends ApiBase implements IAccessKeyServiceApi {

	@Override
	public String createNewRandomAccessKey(String username) throws StorageException {
		// Returns the string produced by AccessKeyHandler, which receives the index so it can
		// store the new key there.
		return AccessKeyHandler.createAndStoreEncryptedAccessKey(username, getIndex());
	}

	@Override
	public List<AccessKeyDTO> getAccessKeysMetadata(String username) throws StorageException {
		List<AccessKey> accessKeys = getIndex().getAccessKeys(username);
		// Each stored key is mapped to a DTO, so callers get metadata objects rather than the
		// AccessKey records; Stream.toList yields an unmodifiable list.
		return accessKeys.stream()
				.map(AccessKeyDTO::new)
				.toList();
	}

	@Override
	public void removeAccessKeys(String username, Set<String> keysToBeRemoved) throws StorageException {
		getIndex().removeAccessKeys(username, keysToBeRemoved);
	}

	/**
	 * Removes all access keys of the given user.
	 */
	public void removeAllAccessKeys(String username) throws StorageException {
		getIndex().removeAccessKey(username);
	}

	private EncryptedAccessKeyIndex getIndex() throws StorageException {
		return openGlobalIndex(EncryptedAccessKeyIndex.class);
	}
}
