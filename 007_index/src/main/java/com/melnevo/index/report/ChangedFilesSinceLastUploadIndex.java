package com.melnevo.index.report;

import com.melnevo.core.analysis.KeyDelta;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index for the {@link PartitionAndPath}s that were added or changed since the last upload, stored per partition.
 */
@Index(name = ChangedFilesSinceLastUploadIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class ChangedFilesSinceLastUploadIndex implements IProjectIndex {

	protected static final String INDEX_NAME = "changed-files-since-last-upload";
	private final KeysOnlyIndex<PartitionAndPath> addedOrChangedFilesIndex;

	public ChangedFilesSinceLastUploadIndex(IStore store) {
		addedOrChangedFilesIndex = KeysOnlyIndex.of(store, PartitionAndPath.keySerializer());
	}

	/**
	 * Stores the files added or changed in the given delta and removes the files deleted in the given delta from the
	 * index.
	 */
	public void updateFileChangesSinceLastUpload(String partition, KeyDelta contentDelta) throws StorageException {
		// Stores are applied before removals, so a path that appears in both lists of the delta
		// ends up removed.
		addedOrChangedFilesIndex.storeKeys(createKeys(partition, contentDelta.getAddedOrChangedKeysAsStrings()));
		addedOrChangedFilesIndex.removeKeys(createKeys(partition, contentDelta.getDeletedKeysAsStrings()));
	}

	/**
	 * Set of changed or added files since the previous upload for the given partition.
	 *
	 * @param partition Name of the partition
	 */
	public HashSet<String> getChangedFilesSinceLastUpload(String partition) throws StorageException {
		// The empty path works as a prefix, so this matches every key of the partition; it returns
		// an empty set if the partition has none.
		return addedOrChangedFilesIndex.streamKeysStartingWith(new PartitionAndPath(partition, ""))
				.map(PartitionAndPath::getUniformPath).collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * Removes all added or changed files for the given partition.
	 *
	 * @param partition Name of the partition
	 */
	public void removeFileChangesSinceLastUpload(String partition) throws StorageException {
		// Clears the whole partition, typically after an upload has consumed the accumulated
		// changes.
		addedOrChangedFilesIndex.removeKeysStartingWith(new PartitionAndPath(partition, ""));
	}

	/** Create partition and path keys. */
	private static List<PartitionAndPath> createKeys(String partition, List<String> uniformPaths) {
		return CollectionUtils.map(uniformPaths, uniformPath -> new PartitionAndPath(partition, uniformPath));
	}
}
