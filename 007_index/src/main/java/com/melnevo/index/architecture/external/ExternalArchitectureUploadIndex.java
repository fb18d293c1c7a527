/*
 * Keeps, per commit-tree node, the info of an external architecture upload plus a running list of
 * the architecture paths that exist at that node. setCommitInfo first lets the base class store
 * the info, then rebuilds the path list from the stored list, the uploaded paths and the deleted
 * paths, and writes it back under one reserved key. getAllArchitecturePaths reads that list back
 * and is also the starting point of each rebuild.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An index for all externally uploaded architectures that occurred on a commit tree.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK}, valueClasses = {
		ArchitectureUploadInfo.class})
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo> {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "external-architecture-uploads";

	// Store key for the serialized list of existing architecture paths, kept apart from the commit
	// info entries.
	private static final String ARCHITECTURES_PATH_KEY = "#-#architectures#-#";

	/**
	 * Standard constructor for storage indices.
	 */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	@Override
	public void setCommitInfo(ArchitectureUploadInfo architectureUploadInfo) throws StorageException {
		super.setCommitInfo(architectureUploadInfo);

		// Example: stored {a, b}, uploaded {c}, deleted {a} gives {b, c}; deletions run last, so a
		// path both uploaded and deleted ends up absent.
		Set<String> newExistingArchitectures = new HashSet<>(getAllArchitecturePaths());
		newExistingArchitectures.addAll(architectureUploadInfo.getUniformPaths());
		CollectionUtils.removeAll(newExistingArchitectures, architectureUploadInfo.getDeletedArchitectures());

		// Overwrites the whole list; the HashSet drops duplicates and does not keep path order.
		store.putWithString(ARCHITECTURES_PATH_KEY, StorageUtils.serialize(new ArrayList<>(newExistingArchitectures)));
	}

	/**
	 * Return all architecture paths that exist at this index.
	 */
	public List<String> getAllArchitecturePaths() throws StorageException {
		// If deserialization yields null, emptyIfNull turns it into an empty list.
		ArrayList<String> paths = StorageUtils.deserializeStringList(store.getWithString(ARCHITECTURES_PATH_KEY));
		return CollectionUtils.emptyIfNull(paths);
	}
}
