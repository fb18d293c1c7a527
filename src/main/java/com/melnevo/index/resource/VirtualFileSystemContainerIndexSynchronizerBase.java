package com.melnevo.index.resource;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class of the analysis steps that create the container entries of a virtual file system (e.g. code scopes)
 * from the keys of its metrics index and their delta. The virtual paths carry no content of their own: their content
 * hash redirects to the path they stand for (see {@link #cleanKey(String)}), as for architecture paths.
 */
public abstract class VirtualFileSystemContainerIndexSynchronizerBase extends ContainerSynchronizerBase {

	/** Returns the metrics index of the virtual file system. */
	protected abstract MetricsIndex getMetricsIndex();

	/** Returns the delta of the metrics index of the virtual file system. */
	protected abstract KeyDelta getMetricsDelta();

	/** Returns the path that the given virtual path stands for, to which its content hash redirects. */
	protected abstract String cleanKey(String key);

	/** Returns the distinct virtual paths with added or changed metric entries (in any partition). */
	@Override
	protected List<String> getAddedOrChangedFiles() throws StorageException {
		return new ArrayList<>(new LinkedHashSet<>(getMetricsIndex()
				.rawIndexKeysToPartitionToUniformMap(getMetricsDelta().getAddedOrChangedKeysAsBytes()).getValues()));
	}

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys) {
		return CollectionUtils.map(addedOrChangedKeys,
				key -> ArchitectureContainerIndexSynchronizer.REDIRECT_HASH_PREFIX + cleanKey(key));
	}

	/** Returns the distinct virtual paths with deleted metric entries. */
	@Override
	protected List<String> getDeletedKeys() throws StorageException {
		return new ArrayList<>(new LinkedHashSet<>(getMetricsIndex().rawIndexKeysToUniformPaths(
				CollectionUtils.map(getMetricsDelta().getDeletedKeys(), StorageKey::getKey))));
	}
}
