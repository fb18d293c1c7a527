package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index to record whether an architecture needs to be added or deleted.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED}, valueClasses = ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.class)
public class ArchitectureUploadAnalysisStateIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	// Separates branch name, uniform path and timestamp in a key. A path or branch name containing
	// this sequence breaks splitKey, which expects exactly three parts.
	private static final String KEY_DELIMITER = "#-#";

	public static final String INDEX_NAME = "architecture-upload-state";

	/** Delegate to handle the actual storage. */
	private final ValueIndex<EArchitectureUploadType> delegate;

	/** Constructor */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		// Values are stored as serialized EArchitectureUploadType constants.
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Type of the architecture upload.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum EArchitectureUploadType {
		ADD,
		DELETE
	}


	/**
	 * Record an architecture upload.
	 *
	 * @param uniformPath The uniform path to the architecture file.
	 * @param commit      The commit to determine when the architecture was uploaded.
	 * @param value       The {@link EArchitectureUploadType type} of the upload.
	 */
	public void setArchitectureUpload(String uniformPath, CommitDescriptor commit,
									  EArchitectureUploadType value) throws StorageException {
		delegate.setValue(createKey(uniformPath, commit), value);
	}

	/**
	 * Record multiple architectures as having been uploaded.
	 *
	 * @param commitAndPaths PairList of commit descriptors and their corresponding uniform paths.
	 * @param value          The {@link EArchitectureUploadType type} of the uploads.
	 * @throws StorageException If the architectures cannot be recorded.
	 */
	public void setArchitectureUploads(PairList<CommitDescriptor, List<String>> commitAndPaths,
									   EArchitectureUploadType value) throws StorageException {
		// All keys are collected first so the delegate writes them in one batch call.
		PairList<String, EArchitectureUploadType> keysAndValues = new PairList<>();
		for (Pair<CommitDescriptor, List<String>> entry : commitAndPaths) {
			for (String path : entry.getSecond()) {
				keysAndValues.add(createKey(path, entry.getFirst()), value);
			}
		}
		delegate.setValues(keysAndValues);
	}

	/**
	 * Splits a combined key into the uniform path and its commit descriptor.
	 *
	 * @param key The combined key to split.
	 * @return A pair of the uniform path and its commit descriptor.
	 */
	public static Pair<String, CommitDescriptor> splitKey(String key) {
		String[] parts = StringUtils.splitByWholeSeparator(key, KEY_DELIMITER);
		// Keys are ordered branch, path, timestamp, so the path is parts[1]. For
		// "main#-#arch/a.xml#-#1700" this gives path "arch/a.xml" and commit (main, 1700). A
		// non-numeric last part throws NumberFormatException.
		return new Pair<>(parts[1], new CommitDescriptor(parts[0], Long.parseLong(parts[2])));
	}

	private static String createKey(String uniformPath, CommitDescriptor commit) {
		// The branch must come first so getAllUploadsForBranch and removeAllEntriesBeforeOrAt can
		// select a branch by prefix.
		return commit.getBranchName() + KEY_DELIMITER + uniformPath + KEY_DELIMITER + commit.getTimestamp();
	}

	/**
	 * @param branch Timeline name of branch for which the upload should be returned
	 * @return Pairs of the combined keys of the uploads and the {@link EArchitectureUploadType type} of the upload.
	 */
	public PairList<String, EArchitectureUploadType> getAllUploadsForBranch(String branch) throws StorageException {
		// The delimiter is appended so branch "main" does not also match keys of a branch such as
		// "main2".
		return delegate.getEntriesStartingWith(branch + KEY_DELIMITER);
	}

	/**
	 * Remove all entries for the branch and timestamp of the given architecture upload that are earlier or equal to its timestamp.
	 *
	 * @param commitDescritor Timeline name and Timestamp of the commit for which all earlier commits should be removed.
	 * @throws StorageException If the entries cannot be removed.
	 */
	public void removeAllEntriesBeforeOrAt(CommitDescriptor commitDescritor) throws StorageException {
		List<String> toRemove = new ArrayList<>();
		for (Pair<String, EArchitectureUploadType> entry : delegate.getEntriesStartingWith(commitDescritor.getBranchName() + KEY_DELIMITER)) {
			Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
			// The comparison is inclusive, so an entry at exactly the given timestamp is removed
			// as well.
			if (keyComponents.getSecond().getTimestamp() <= commitDescritor.getTimestamp()) {
				toRemove.add(entry.getFirst());
			}
		}
		delegate.removeValues(toRemove);
	}

	@Override
	public void performRollback(final Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> keysToBeRemoved = new ArrayList<>();
		for (String key : this.delegate.getAllKeys()) {
			CommitDescriptor keyCommit = ArchitectureUploadAnalysisStateIndex.splitKey(key).getSecond();
			// Branches missing from the map default to Long.MAX_VALUE, so their entries are never
			// removed. Only entries strictly newer than the rollback timestamp are dropped.
			if (timestampByBranch.getOrDefault(keyCommit.getBranchName(), Long.MAX_VALUE) < keyCommit.getTimestamp()) {
				keysToBeRemoved.add(key);
			}
		}
		delegate.removeValues(keysToBeRemoved);
	}
}
