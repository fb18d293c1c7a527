package com.melnevo.index.dashboard;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Index of dashboard descriptions. */
@Index(name = DashboardIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class DashboardIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "dashboards";
	private final ValueIndex<DashboardDescriptor> delegateIndex;

	/** Constructor. */
	public DashboardIndex(IStore store) {
		// Values are Java-serialized, so DashboardDescriptor must stay Serializable.
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Stores the given dashboard in the index. */
	void storeDashboard(DashboardDescriptor dashboard) throws StorageException {
		// The dashboard must already have an ID; the UUID string is the storage key, so storing
		// again under the same ID overwrites.
		delegateIndex.setValue(dashboard.getId().toString(), dashboard);
	}

	/** Returns the dashboard descriptions with the given IDs. */
	public List<DashboardDescriptor> getDashboards(Set<UUID> dashboardIds) throws StorageException {
		// IDs are converted to their string keys; how missing IDs are reported depends on
		// ValueIndex.getValues.
		return delegateIndex.getValues(CollectionUtils.map(dashboardIds, UUID::toString));
	}

	/** Returns the dashboard with the given database ID */
	public @Nullable DashboardDescriptor getDashboard(UUID dashboardId) throws StorageException {
		// Returns null when no dashboard is stored under this ID.
		return delegateIndex.getValue(dashboardId.toString());
	}

	/** Returns the list of all dashboard descriptions. */
	public List<DashboardDescriptor> getAllDashboards() throws StorageException {
		// Loads every stored dashboard and keeps only the values, dropping the keys.
		return delegateIndex.getAllEntries().extractSecondList();
	}

	/** Removes the dashboard with the given ID from the index. */
	void removeDashboard(UUID dashboardId) throws StorageException {
		delegateIndex.removeValue(dashboardId.toString());
	}
}
