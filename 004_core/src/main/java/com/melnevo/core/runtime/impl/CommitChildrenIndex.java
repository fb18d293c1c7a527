/*
 * Keeps, for each commit, a sorted list of its child commits, so callers can walk forward from a
 * commit to the commits that name it as a parent. open gives maintenance projects a fresh
 * in-memory store and every other project the persisted non-historized project index.
 * insertAsChildForParents merges a new child into each parent's stored list, and getChildCommits
 * reads one list back. performRollback scans all entries and drops commits and children newer than
 * their branch's cutoff. serializeEntries is shared by both write paths and turns
 * parent-to-children sets into sorted, serialized key/value pairs keyed by the parent's
 * branch-timestamp key.
 */
package com.melnevo.core.runtime.impl;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Index mapping from a commit to its child commits */
@Index(name = CommitChildrenIndex.NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = CommitDescriptor.class)
public class CommitChildrenIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Index name */
	public static final String NAME = "commit-children";

	public CommitChildrenIndex(IStore store) {
		super(store);
	}

	/**
	 * Opens this index for a single project.
	 */
	public static CommitChildrenIndex open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// do not persist maintenance data
		if (SchedulingConstants.isMaintenance(projectId)) {
			// A new InMemoryStore is created on every call, so maintenance data written through
			// one instance is not seen by another open and is not persisted.
			return new CommitChildrenIndex(new InMemoryStore());
		}

		return indexLayer.openNonHistorizedProjectIndex(CommitChildrenIndex.class, projectId);
	}

	/** Insert the given commit into the index. */
	public void insertAsChildForParents(ParentedCommitDescriptor childCommit) throws StorageException {
		// The read of each parent's current list, the merge and the put all run inside
		// performWithLock, so they happen as one locked step.
		store.performWithLock(() -> {
			ParentedCommitDescriptor child = ParentedCommitDescriptor.cleanCopyOf(childCommit);
			SetMap<CommitDescriptor, CommitDescriptor> updatedValues = new SetMap<>();
			for (CommitDescriptor parent : child.getParentCommits()) {
				List<CommitDescriptor> childrenInParent = StorageUtils
						.deserialize(store.get(parent.toBranchTimestampKey()));
				// A parent with no stored entry deserializes to null and starts with only the new
				// child; because values are collected in a Set, a child equal to one already
				// stored is kept once.
				if (childrenInParent != null) {
					updatedValues.addAll(parent, childrenInParent);
				}
				updatedValues.add(parent, new CommitDescriptor(child));
			}

			// All touched parents are written in a single put, e.g. a commit with two parents
			// updates both parent keys together.
			PairList<byte[], byte[]> valuesToUpdate = serializeEntries(updatedValues);
			store.put(valuesToUpdate);
		});
	}

	private static PairList<byte[], byte[]> serializeEntries(SetMap<CommitDescriptor, CommitDescriptor> updatedValues)
			throws StorageException {
		PairList<byte[], byte[]> valuesToUpdate = new PairList<>(updatedValues.size());
		for (Map.Entry<CommitDescriptor, Set<CommitDescriptor>> entry : updatedValues) {
			// Each set is copied into a list and sorted so the stored order is the same no matter
			// how the set iterates.
			ArrayList<CommitDescriptor> value = new ArrayList<>(entry.getValue());
			value.sort(CommitDescriptor::compareTo);
			valuesToUpdate.add(entry.getKey().toBranchTimestampKey(), StorageUtils.serialize(value));
		}
		return valuesToUpdate;
	}

	public List<CommitDescriptor> getChildCommits(CommitDescriptor commit) throws StorageException {
		ArrayList<CommitDescriptor> result = StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
		// An unknown commit has no key in the store, which yields null here and an empty list for
		// the caller.
		if (result == null) {
			return CollectionUtils.emptyList();
		}
		return result;
	}

	private SetMap<CommitDescriptor, CommitDescriptor> getAllEntries() throws StorageException {
		SetMap<CommitDescriptor, CommitDescriptor> allEntries = new SetMap<>();
		ExceptionHandlingKeyValueCallbackBase scanner = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {

				allEntries.addAll(CommitDescriptor.fromBranchTimestampKey(key),
						StorageUtils.<List<CommitDescriptor>>deserialize(value));
			}
		};
		// An empty start key scans the whole store; the callback collects storage errors instead
		// of throwing from inside the scan, and throwCaughtException rethrows them afterwards.
		store.scan(new byte[0], scanner);
		scanner.throwCaughtException();
		return allEntries;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// With no branch cutoffs nothing could be removed, so the full scan is skipped.
		if (timestampByBranch.isEmpty()) {
			return;
		}
		SetMap<CommitDescriptor, CommitDescriptor> allEntries = getAllEntries();
		SetMap<CommitDescriptor, CommitDescriptor> updatedEntries = new SetMap<>();
		List<byte[]> commitsToDelete = new ArrayList<byte[]>();
		for (var entry : allEntries) {
			CommitDescriptor commit = entry.getKey();
			var cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
			// Branches absent from the map are left untouched. Example with cutoff {main: 100}:
			// the entry for main@150 is deleted outright, while main@90 with children main@120 and
			// feature@200 keeps only feature@200.
			if(cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp) {
				commitsToDelete.add(commit.toBranchTimestampKey());
				continue;
			}
			Set<CommitDescriptor> children = entry.getValue();
			children.removeIf(child -> {
				var childCutOffTimestamp = timestampByBranch.get(child.getBranchName());
				return childCutOffTimestamp != null && child.getTimestamp() > childCutOffTimestamp;
			});
			// Every kept entry is collected and rewritten below, whether or not any child was
			// removed from it.
			updatedEntries.addAll(commit, children);
		}
		store.remove(commitsToDelete);
		store.put(serializeEntries(updatedEntries));
	}

}
