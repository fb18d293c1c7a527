package com.melnevo.index.repository.status;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A project index wrapper around an {@link ValueIndex} to store and interact with connector statuses of this project.
 */
@Index(name = ProjectConnectorStatusIndex.BASE_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED })
public class ProjectConnectorStatusIndex implements IProjectIndex {

	/** Maps an old status to the new statuses that must not override it. */
	private static final Map<ProjectConnectorStatus.EConnectorStatus, Set<ProjectConnectorStatus.EConnectorStatus>> PROHIBITED_OVERRIDES = Map.of(
			ProjectConnectorStatus.EConnectorStatus.WARNING, Set.of(ProjectConnectorStatus.EConnectorStatus.HEALTHY,
					ProjectConnectorStatus.EConnectorStatus.UNKNOWN),
			ProjectConnectorStatus.EConnectorStatus.ERROR, Set.of(ProjectConnectorStatus.EConnectorStatus.HEALTHY,
					ProjectConnectorStatus.EConnectorStatus.UNKNOWN, ProjectConnectorStatus.EConnectorStatus.WARNING));

	/** Name of the index. */
	public static final String BASE_NAME = "connector-status";

	// Keyed by connector identifier, so each connector holds exactly one status entry.
	private final ValueIndex<ProjectConnectorStatus> delegate;
	private final IStore store;

	public ProjectConnectorStatusIndex(IStore store) {
		this.store = store;
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * @throws StorageException Thrown when Index can't be accessed.
	 */
	public void setStatus(ProjectConnectorStatus status) throws StorageException {
		// Overwrites without checking PROHIBITED_OVERRIDES; storeConnectorStatus applies those
		// rules.
		delegate.setValue(status.getConnectorIdentifier(), status);
	}

	/**
	 * Get the connector status associated with {@link ProjectConnectorStatus#getConnectorIdentifier()} .
	 *
	 * @throws StorageException Thrown when Index can't be accessed.
	 */
	public ProjectConnectorStatus getStatus(String connectorId) throws StorageException {
		// Returns null when no status has been stored for this connector.
		return delegate.getValue(connectorId);
	}

	/**
	 * Get the connector status for all stored connectors.
	 *
	 * @throws StorageException Thrown when Index can't be accessed.
	 */
	public List<ProjectConnectorStatus> getAllStatuses() throws StorageException {
		return delegate.getAllEntries().extractSecondList();
	}

	/**
	 * Updates the connector status under the store lock, unless the old status must not be overridden by the new one.
	 */
	public void storeConnectorStatus(String connectionIdentifier, ProjectConnectorStatus.EConnectorStatus newStatus,
			String message) throws StorageException {
		// Reading, checking and writing happen under a single lock, so a concurrent update cannot
		// slip in between the check and the write.
		store.performWithLock(() -> {
			ProjectConnectorStatus oldProjectConnectorStatus = getStatus(connectionIdentifier);
			// INIT always overrides, which resets a connector stuck in ERROR or WARNING; with no
			// previous entry there is nothing to protect.
			if (newStatus != ProjectConnectorStatus.EConnectorStatus.INIT && oldProjectConnectorStatus != null) {
				ProjectConnectorStatus.EConnectorStatus oldStatus = oldProjectConnectorStatus.getStatus();
				// HEALTHY, INIT and UNKNOWN have no entry, so any new status may replace them.
				Set<ProjectConnectorStatus.EConnectorStatus> nonOverridableStatuses = PROHIBITED_OVERRIDES
						.get(oldStatus);
				if (nonOverridableStatuses != null && nonOverridableStatuses.contains(newStatus)) {
					// A rejected update leaves both timestamps and the message unchanged.
					return;
				}
			}

			// The same instant is used for lastAttempt and, on a HEALTHY update or a first store,
			// for lastSuccess.
			long now = Instant.now().toEpochMilli();
			Long lastSuccess = now;
			// A connector stored for the first time with a non-HEALTHY status gets lastSuccess set
			// to now, not null.
			if (newStatus != ProjectConnectorStatus.EConnectorStatus.HEALTHY && oldProjectConnectorStatus != null) {
				lastSuccess = oldProjectConnectorStatus.getLastSuccess();
			}
			ProjectConnectorStatus connectorStatus = new ProjectConnectorStatus(connectionIdentifier, newStatus,
					lastSuccess, now, message);
			setStatus(connectorStatus);
		});
	}
}
