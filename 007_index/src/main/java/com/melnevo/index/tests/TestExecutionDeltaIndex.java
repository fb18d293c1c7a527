/*
 * Keeps, for each commit, the list of partition-and-path test keys affected at that commit, stored
 * as a compact byte record. insertOrMerge reads any existing entry for the commit, appends the new
 * keys and writes the entry back, so repeated calls for one commit accumulate. serializeEntry and
 * deserializeEntry define the byte layout and must change together. Both map strings to ints
 * through the store's abbreviator.
 */
package com.melnevo.index.tests;

import static org.solmerio.lib.commons.io.ByteArrayUtils.getIntFromByteArray;
import static org.solmerio.lib.commons.io.ByteArrayUtils.getLongFromByteArray;
import static org.solmerio.lib.commons.io.ByteArrayUtils.intToByteArray;
import static org.solmerio.lib.commons.io.ByteArrayUtils.longToByteArray;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitAssociationIndexBase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Saves changed tests per commit.
 */
@Index(name = TestExecutionDeltaIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED,
		EStorageOption.ABBREVIATE_STRINGS })
public class TestExecutionDeltaIndex
		extends CommitAssociationIndexBase<TestExecutionDeltaIndex.TestExecutionDelta>
		implements IProjectIndex {

	/** The name of the index, used for identifying different indexes. */
	public static final String INDEX_NAME = "test-execution-delta";

	/** Constructor. */
	public TestExecutionDeltaIndex(IStore store) {
		super(store);
	}

	/** Insert a new entry or merge with an existing entry. */
	public void insertOrMerge(CommitDescriptor commit, Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		// The lock is keyed by the commit string, so the read, append and write happen atomically
		// per commit; without it, two concurrent merges for one commit could drop each other's
		// keys.
		store.performWithLock(() -> {
			TestExecutionDelta testExecutionDelta = getEntry(commit);
			if (testExecutionDelta == null) {
				testExecutionDelta = new TestExecutionDelta(commit);
			}
			// Keys are appended without removing duplicates, so a key merged twice appears twice
			// in the stored list.
			testExecutionDelta.addAffectedTestExecutions(partitionAndPaths);
			setEntry(testExecutionDelta);
		}, commit.toString());
	}

	@Override
	protected byte[] serializeEntry(TestExecutionDelta entry) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The layout is a 4-byte branch id, an 8-byte timestamp, a 4-byte count, then 8 bytes per
		// test (partition id, then path id). For example, two tests give 4 + 8 + 4 + 16 = 32
		// bytes.
		output.writeBytes(intToByteArray(abbreviator.abbreviate(entry.getCommit().getBranchName())));
		output.writeBytes(longToByteArray(entry.getCommit().getTimestamp()));
		output.writeBytes(intToByteArray(entry.getAffectedTests().size()));
		for (PartitionAndPath file : entry.getAffectedTests()) {
			output.writeBytes(intToByteArray(abbreviator.abbreviate(file.getPartition())));
			output.writeBytes(intToByteArray(abbreviator.abbreviate(file.getUniformPath())));
		}
		return output.toByteArray();
	}

	@Override
	protected @Nullable TestExecutionDelta deserializeEntry(byte @Nullable [] bytes) throws StorageException {
		// A null array means nothing is stored for the commit; returning null lets insertOrMerge
		// start a fresh delta.
		if (bytes == null) {
			return null;
		}

		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		CommitDescriptor outputCommit = new CommitDescriptor(
				abbreviator.unabbreviate(getIntFromByteArray(bytes, 0)), getLongFromByteArray(bytes, 4));
		TestExecutionDelta testExecutionDelta = new TestExecutionDelta(outputCommit);

		// Skips the 4-byte branch id and the 8-byte timestamp that were already read for the
		// commit descriptor.
		int offset = 12;

		int numAffectedfiles = getIntFromByteArray(bytes, offset);
		offset += 4;
		for (int i = 0; i < numAffectedfiles; i++) {
			String partition = abbreviator.unabbreviate(getIntFromByteArray(bytes, offset));
			// The path id sits 4 bytes after the partition id, and each pair advances the offset
			// by 8, matching the order serializeEntry writes them.
			String uniformPath = abbreviator.unabbreviate(getIntFromByteArray(bytes, offset + 4));
			offset += 8;
			PartitionAndPath partitionAndPath = new PartitionAndPath(partition, uniformPath);
			testExecutionDelta.addAffectedTestExecution(partitionAndPath);
		}

		return testExecutionDelta;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Range queries are switched on before the base rollback runs, and nothing here switches
		// them off again afterwards.
		store.setAllowRangeQueries(true);
		super.performRollback(timestampByBranch, rollbackId);
	}

	/**
	 * A test-execution delta stored per commit. Accumulates all tests affected at
	 * that commit.
	 */
	@IndexValueClass
	public static class TestExecutionDelta
			extends CommitAssociatedObjectBase {

		/** Version UID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Keeps insertion order and grows only through the two add methods; callers see it through
		 * the read-only view from getAffectedTests.
		 */
		private final List<PartitionAndPath> affectedTests = new ArrayList<>();

		/** Constructor. */
		public TestExecutionDelta(CommitDescriptor commitDescriptor) {
			super(commitDescriptor);
		}

		/** Add an affected test. */
		public void addAffectedTestExecution(PartitionAndPath affectedTest) {
			affectedTests.add(affectedTest);
		}

		/** Add affected tests. */
		public void addAffectedTestExecutions(Collection<PartitionAndPath> affectedTests) {
			this.affectedTests.addAll(affectedTests);
		}

		/** Returns the list of affected tests. */
		public UnmodifiableList<PartitionAndPath> getAffectedTests() {
			return CollectionUtils.asUnmodifiable(affectedTests);
		}
	}
}
