/*
 * Keeps a two-way mapping between a revision string and the commit descriptor it was recorded at,
 * in two partitions of one store. markEligible writes both directions, isEligible reads the
 * revision side, and performRollback range-scans the descriptor side per branch, deleting later
 * commits from both partitions.
 */
package com.melnevo.index.precommit;

import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Index to keep track of eligible base revisions; in other words, revisions eligible to be used in pre-commit change
 * identification. Eligible base revisions are revisions for which Melnevo successfully retrieved and saved
 * repository log entries.
 */
@NullMarked
@Index(name = EligibleBaseRevisionsIndex.INDEX_NAME, valueClasses = { byte[].class },
		options = EStorageOption.COMMIT_ISOLATED)
public class EligibleBaseRevisionsIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	/** Index name. */
	public static final String INDEX_NAME = "eligible-base-revisions";

	private static final Logger LOGGER = LogManager.getLogger();
	// The rollback scan relies on this encoding placing one branch's commits between the
	// serialized (branch, t+1) and (branch, Long.MAX_VALUE) descriptors.
	private static final ICommitDescriptorSerializer DESCRIPTOR_SERIALIZER =
			ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;
	private final IStore descriptorToRevisionStore;
	private final IStore revisionToDescriptorStore;

	public EligibleBaseRevisionsIndex(IStore store) {
		// Use two separate partitions for bidirectional lookups
		descriptorToRevisionStore = new DelegatingPartitionStore(store, "descriptor");
		revisionToDescriptorStore = new DelegatingPartitionStore(store, "revision");
	}

	/** Mark the given {@code revision} as eligible base revision. */
	public void markEligible(String revision, CommitDescriptor descriptor) throws StorageException {
		byte[] serializedRevision = StringUtils.stringToBytes(revision);
		byte[] serializedDescriptor = DESCRIPTOR_SERIALIZER.serialize(descriptor);
		descriptorToRevisionStore.put(serializedDescriptor, serializedRevision);
		// Both directions are written with plain puts, so marking the same revision again
		// overwrites its revision-to-descriptor entry.
		revisionToDescriptorStore.put(serializedRevision, serializedDescriptor);
		LOGGER.info("Revision {} (descriptor {}) marked eligible as base commit for pre-commit analysis", revision,
				descriptor);
	}

	/** Get the {@link CommitDescriptor} of eligible {@code revision}. */
	public Optional<CommitDescriptor> isEligible(String revision) throws StorageException {
		// An empty Optional means no descriptor is stored for the revision: either it was never
		// marked, or its entry was removed by a rollback.
		byte[] serializedDescriptor = revisionToDescriptorStore.get(StringUtils.stringToBytes(revision));
		if (serializedDescriptor == null) {
			return Optional.empty();
		}
		return Optional.of(DESCRIPTOR_SERIALIZER.deserialize(serializedDescriptor));
	}

	@Override
	public void performRollback(Map<String, Long> rollbackTargets, UUID rollbackId) throws StorageException {
		for (var rollbackTarget : rollbackTargets.entrySet()) {
			String targetBranch = rollbackTarget.getKey();
			long targetTimestamp = rollbackTarget.getValue();
			// Only timestamps above the target are rolled back: for target (main, 100) the scan
			// starts at (main, 101), so the entry at 100 is kept.
			CommitDescriptor firstCommitAfterTarget = new CommitDescriptor(targetBranch, targetTimestamp + 1);
			CommitDescriptor lastCommit = new CommitDescriptor(targetBranch, Long.MAX_VALUE);
			// The end key comes from generatePrefixEndKey on (branch, Long.MAX_VALUE), so the
			// range also takes in that last descriptor itself.
			descriptorToRevisionStore.scan(
					DESCRIPTOR_SERIALIZER.serialize(firstCommitAfterTarget),
					StorageUtils.generatePrefixEndKey(DESCRIPTOR_SERIALIZER.serialize(lastCommit)),
					this::removeEntriesFromStore);
			// The Supplier cast selects log4j's lazy overload, so the descriptor for the message
			// is built only if info logging is enabled.
			LOGGER.info("Rolled back revisions (up to descriptor {}) eligible as base commit for pre-commit analysis",
					(Supplier<?>) () -> new CommitDescriptor(targetBranch, targetTimestamp));
		}
	}

	private void removeEntriesFromStore(byte[] descriptor, byte[] revision) {
		try {
			descriptorToRevisionStore.remove(descriptor);
			// The descriptor entry is removed even when the scanned value is null; only the
			// revision partition is then left untouched.
			if (revision != null) {
				revisionToDescriptorStore.remove(revision);
			}
		} catch (StorageException e) {
			// This callback declares no checked exceptions, so a failed removal is rethrown
			// unchecked, with the StorageException as cause.
			throw new RuntimeException(e);
		}
	}
}
