/*
 * A global index that stores profiler configurations under their configuration id, backed by a
 * compressed, backed-up value index. Lookups, writes and removals all go through the single
 * delegate, using the id as the key.
 */
package com.melnevo.index.admin.profiler;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Indexes profiler configurations, based on the configuration ID which will be provided by the profiler.
 */
@Index(name = ProfilerConfigurationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProfilerConfigurationIndex implements IGlobalIndex {

	// The storage name of this index, referenced by the @Index annotation.
	public static final String INDEX_NAME = "profiler-configurations";

	// Holds the ProfilerConfiguration records, keyed by configurationId.
	private final ValueIndex<ProfilerConfiguration> delegateIndex;

	public ProfilerConfigurationIndex(IStore store) {
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	// Returns the stored configuration of each entry in the index.
	public List<ProfilerConfiguration> getAllProfilerConfigurations() throws StorageException {
		return delegateIndex.getAllEntries().extractSecondList();
	}

	public @Nullable ProfilerConfiguration getProfilerConfiguration(String configurationId) throws StorageException {
		// An empty id returns null without a store lookup.
		if (StringUtils.isEmpty(configurationId)) {
			return null;
		}

		return delegateIndex.getValue(configurationId);
	}

	public void storeProfilerConfiguration(ProfilerConfiguration profilerConfiguration) throws StorageException {
		// The key is taken from the record itself, so later lookups by that same configurationId
		// find it.
		delegateIndex.setValue(profilerConfiguration.configurationId(), profilerConfiguration);
	}

	public void removeProfilerConfiguration(String configurationId) throws StorageException {
		delegateIndex.removeValue(configurationId);
	}

}
