package com.melnevo.index.sap;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Keeps the {@link AbapMelnevoSync synchronizations} of the local ABAP Git repositories with their SAP systems, per SAP
 * connection configuration. Callers that read and then write (register or cancel depending on the current
 * synchronization) lock on this class.
 */
@Index(name = "abap-melnevo-sync", options = { EStorageOption.COMPRESSED })
public class AbapMelnevoSyncIndex implements IGlobalIndex {

	/** Separates configuration ID and synchronization ID in the keys. */
	private static final String KEY_SEPARATOR = ":";

	/** Finished synchronizations are dropped when a new one of the same configuration is registered this much later. */
	private static final Duration FINISHED_SYNC_RETENTION = Duration.ofDays(7);

	/** The delegate, keyed by configuration ID, separator and synchronization ID. */
	private final ValueIndex<AbapMelnevoSync> delegate;

	/** Constructor. */
	public AbapMelnevoSyncIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Registers a synchronization for the given configuration and returns its ID. A synchronization of the configuration
	 * that is registered and has not committed anything yet is reused, so that a requested synchronization and the
	 * repository update that serves it share one ID.
	 */
	public String registerAbapMelnevoSync(String configurationId) throws StorageException {
		Optional<AbapMelnevoSync> current = getLatestUnfinished(configurationId);
		if (current.isPresent() && current.get().getState() == AbapMelnevoSync.EState.INITIATED) {
			return current.get().getSyncId();
		}
		Instant now = Instant.now();
		removeOldFinished(configurationId, now);
		String syncId = UUID.randomUUID().toString();
		delegate.setValue(createKey(configurationId, syncId),
				new AbapMelnevoSync(syncId, configurationId, now, AbapMelnevoSync.EState.INITIATED, null));
		return syncId;
	}

	/** Returns the ID of the latest registered synchronization of the configuration that is not finished yet. */
	public Optional<String> getSynchronizationId(String configurationId) throws StorageException {
		return getLatestUnfinished(configurationId).map(AbapMelnevoSync::getSyncId);
	}

	/** Returns the synchronization with the given ID of the configuration, if there is one. */
	public Optional<AbapMelnevoSync> getSynchronizationState(String configurationId, String syncId)
			throws StorageException {
		return Optional.ofNullable(delegate.getValue(createKey(configurationId, syncId)));
	}

	/** Marks the synchronization as updating the projects up to a commit of the given time. */
	public void setStateToUpdating(String configurationId, String syncId, Instant commitTime) throws StorageException {
		setState(configurationId, syncId, AbapMelnevoSync.EState.UPDATING, commitTime);
	}

	/** Marks the synchronization as done. */
	public void setStateToDone(String configurationId, String syncId) throws StorageException {
		AbapMelnevoSync sync = getExisting(configurationId, syncId);
		delegate.setValue(createKey(configurationId, syncId),
				sync.withState(AbapMelnevoSync.EState.DONE, sync.getCommitTime().orElse(null)));
	}

	/** Marks the synchronization as canceled. */
	public void setStateToCanceled(String configurationId, String syncId) throws StorageException {
		setState(configurationId, syncId, AbapMelnevoSync.EState.CANCELED, null);
	}

	private void setState(String configurationId, String syncId, AbapMelnevoSync.EState state, Instant commitTime)
			throws StorageException {
		delegate.setValue(createKey(configurationId, syncId), getExisting(configurationId, syncId).withState(state, commitTime));
	}

	private AbapMelnevoSync getExisting(String configurationId, String syncId) throws StorageException {
		AbapMelnevoSync sync = delegate.getValue(createKey(configurationId, syncId));
		if (sync == null) {
			throw new StorageException("No ABAP synchronization " + syncId + " registered for SAP connection "
					+ configurationId);
		}
		return sync;
	}

	private Optional<AbapMelnevoSync> getLatestUnfinished(String configurationId) throws StorageException {
		return delegate.getEntriesStartingWith(configurationId + KEY_SEPARATOR).extractSecondList().stream()
				.filter(AbapMelnevoSync::isUnfinished).max(Comparator.comparing(AbapMelnevoSync::getRegistrationTime));
	}

	/** Drops the finished synchronizations of the configuration registered longer than the retention ago. */
	private void removeOldFinished(String configurationId, Instant now) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (Pair<String, AbapMelnevoSync> entry : delegate.getEntriesStartingWith(configurationId + KEY_SEPARATOR)) {
			AbapMelnevoSync sync = entry.getSecond();
			if (!sync.isUnfinished() && sync.getRegistrationTime().plus(FINISHED_SYNC_RETENTION).isBefore(now)) {
				keysToRemove.add(entry.getFirst());
			}
		}
		delegate.removeValues(keysToRemove);
	}

	private static String createKey(String configurationId, String syncId) {
		return configurationId + KEY_SEPARATOR + syncId;
	}
}
