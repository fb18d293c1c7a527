/*
 * Records, per branch, path and commit timestamp, whether an architecture file was added or
 * deleted, in a value index whose string keys encode all three parts. setArchitectureUpload writes
 * entries. getAllUploadsForBranch lists a branch by key prefix, and splitKey decodes the keys.
 * Entries are pruned either up to and including a commit (cleanup) or after per-branch timestamps
 * (rollback).
 */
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
 * Index used to keep track of which architecture files got uploaded at which
 * commit.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED }, valueClasses = { ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.class })
public class ArchitectureUploadAnalysisStateIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	// Separates branch, path and timestamp inside keys built by createKey.
	private static final String KEY_DELIMITER = "#-#";

	public final static String INDEX_NAME = "architecture-upload-state";

	private final ValueIndex<EArchitectureUploadType> delegate;

	@ExportToTypeScript
	@IndexValueClass
	public enum EArchitectureUploadType {
		ADD,
		DELETE
	}

	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	public void setArchitectureUpload(String uniformPath, CommitDescriptor commit, EArchitectureUploadType value)
			throws StorageException {
		delegate.setValue(createKey(uniformPath, commit), value);
	}

	@SuppressWarnings("nullness")
	public static Pair<String, CommitDescriptor> splitKey(String key) {
		String[] parts = StringUtils.splitByWholeSeparator(key, KEY_DELIMITER);
		// Parts come in key order branch, path, timestamp, but the pair puts the path first.
		// Example: main#-#a/b.arch#-#100 gives (a/b.arch, CommitDescriptor(main, 100)).
		return new Pair<>(parts[1], new CommitDescriptor(parts[0], Long.parseLong(parts[2])));
	}

	private static String createKey(String uniformPath, CommitDescriptor commit) {
		// Branch comes first so all entries of one branch share a prefix that
		// getEntriesStartingWith can match.
		return commit.getBranchName() + KEY_DELIMITER + uniformPath + KEY_DELIMITER + commit.getTimestamp();
	}

	public PairList<String, EArchitectureUploadType> getAllUploadsForBranch(String branch) throws StorageException {
		// Appending the delimiter keeps branch main from also matching keys of a branch named
		// main2.
		return delegate.getEntriesStartingWith(branch + KEY_DELIMITER);
	}

	public void removeAllEntriesBeforeOrAt(CommitDescriptor commit) throws StorageException {
		ArrayList<String> toRemove = new ArrayList<>();

		// Keys are only collected during the iteration and removed in one batch afterwards.
		for (Pair<String, EArchitectureUploadType> entry : delegate.getEntriesStartingWith(commit.getBranchName() + KEY_DELIMITER)) {
			Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
			// Inclusive check, so an entry at exactly the commit's timestamp is removed too.
			if (keyComponents.getSecond().getTimestamp() <= commit.getTimestamp()) {
				toRemove.add(entry.getFirst());
			}
		}
		delegate.removeValues(toRemove);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> keysToBeRemoved = new ArrayList<>();
		for (String key : delegate.getAllKeys()) {
			CommitDescriptor keyCommit = splitKey(key).getSecond();
			// Branches missing from the map default to Long.MAX_VALUE, so their entries are kept;
			// otherwise only strictly later entries go. Example: with main mapped to 100, an entry
			// at 150 is removed and one at 100 stays.
			if (timestampByBranch.getOrDefault(keyCommit.getBranchName(), Long.MAX_VALUE) < keyCommit.getTimestamp()) {
				keysToBeRemoved.add(key);
			}
		}
		delegate.removeValues(keysToBeRemoved);
	}

}
