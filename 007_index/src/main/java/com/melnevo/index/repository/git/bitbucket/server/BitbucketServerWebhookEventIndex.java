package com.melnevo.index.repository.git.bitbucket.server;

import java.util.HashSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for tracking which webhook events have been reported for which repository. For each repository a collection of
 * Bitbucket Server webhook events is registered.
 */
@Index(name = "bitbucket-server-webhook-events", options = {
		EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED }, valueClasses = byte[].class)
public class BitbucketServerWebhookEventIndex implements IProjectIndex {

	/**
	 * Key is the name of the repository. Value is a set of webhook event names.
	 */
	private final ValueIndex<HashSet<String>> delegateIndex;

	public BitbucketServerWebhookEventIndex(IStore store) {
		// Sets are stored as serialized byte arrays, matching the byte[] value class declared for
		// this index.
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Adds the given {@link String} to the webhook events reported for the given repository name.
	 */
	public void addWebhookEvent(String repositoryName, String event) throws StorageException {
		// Read, modify and write are not atomic; concurrent additions for one repository can
		// overwrite each other.
		HashSet<String> values = getWebhookEvents(repositoryName);
		values.add(event);
		// The whole set is stored again under the repository name, because the index holds one
		// serialized value per key.
		delegateIndex.setValue(repositoryName, values);
	}

	/** Returns the set of webhook events that have been reported at some point for the given repository. */
	public HashSet<String> getWebhookEvents(String repositoryName) throws StorageException {
		HashSet<String> value = delegateIndex.getValue(repositoryName);
		// Repositories with no recorded events give a fresh empty set that is not stored until an
		// event is added.
		if (value == null) {
			return new HashSet<>();
		}

		// The returned set comes from storage; changing it does not persist unless it is written
		// back with setValue.
		return value;
	}

	/**
	 * Returns {@code true} if the given event was reported at some point for the given repository.
	 */
	public boolean containsWebhookEvent(String repositoryName, String event) throws StorageException {
		HashSet<String> values = getWebhookEvents(repositoryName);
		return values.contains(event);
	}

	/** Returns a list of all repository names paired with their reported webhook events. */
	public PairList<String, HashSet<String>> getAllRepositoriesToWebhookEvents() throws StorageException {
		return delegateIndex.getAllEntries();
	}
}
