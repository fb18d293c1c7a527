package com.melnevo.index.tests;

import com.google.common.collect.Lists;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitAssociationIndexBase;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index storing a list of test executions which indicate that there might be a change for the given commit.
 */
@Index(name = TestExecutionDeltaIndex.INDEX_NAME, options = {EStorageOption.COMMIT_ISOLATED, EStorageOption.ABBREVIATE_STRINGS})
public class TestExecutionDeltaIndex extends CommitAssociationIndexBase<TestExecutionDeltaIndex.TestExecutionDelta>
		implements IProjectIndex {

	public static final String INDEX_NAME = "test-execution-delta";

	// Offsets and sizes within the serialized fixed-size header.
	// byte 0-3: branch abbreviation
	// byte 4-11: timestamp
	// byte 12-15: number of affected tests
	private static final int BRANCH_ID_OFFSET = 0;
	private static final int TIMESTAMP_OFFSET = 4;
	private static final int AFFECTED_TEST_COUNT_OFFSET = 12;

	// The fixed header is 16 bytes: a 4-byte branch ID at 0, an 8-byte timestamp at 4 and a 4-byte
	// test count at 12, so the first test starts at 16.
	private static final int FIRST_AFFECTED_TEST_OFFSET = AFFECTED_TEST_COUNT_OFFSET + 4;

	// Each affected test is encoded as two int32 values (abbreviation IDs).
	private static final int AFFECTED_TEST_STRIDE = 4 + 4;

	/** Constructor. */
	public TestExecutionDeltaIndex(IStore store) {
		super(store);
	}

	/** Add a mapping to this index. This involves a read-modify-write cycle as entries are mergeable. */
	public void insertOrMerge(CommitDescriptor commit, Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		// Reading and writing happen under a lock keyed by the commit string, so two concurrent
		// merges for the same commit cannot each read the old entry and drop the other's tests.
		store.performWithLock(() -> {
			TestExecutionDelta testExecutionDelta = getEntry(commit);
			if (testExecutionDelta == null) {
				testExecutionDelta = new TestExecutionDelta(commit);
			}
			// Tests are appended without removing duplicates, so merging the same path twice
			// stores it twice; readers that need distinct tests collect them into a set.
			testExecutionDelta.addAffectedTestExecutions(partitionAndPaths);
			setEntry(testExecutionDelta);
		}, commit.toString());
	}

	@Override
	protected byte[] serializeEntry(TestExecutionDelta mapping) throws StorageException {
		IStorageAbbreviator abbreviator = getStorageAbbreviator();

		// --- Serialize commit fingerprint (fixed size) ---
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// The write order here must match the offsets used by the readers: branch ID first, then
		// timestamp, then count, then one partition/path pair per test.
		output.writeBytes(abbreviator.abbreviate(mapping.getCommit().getBranchName()).toByteArray());
		output.writeBytes(ByteArrayUtils.longToByteArray(mapping.getCommit().getTimestamp()));

		// --- Serialize affected tests section ---
		output.writeBytes(ByteArrayUtils.intToByteArray(mapping.getAffectedTests().size()));
		// Each test takes exactly two abbreviation IDs, and the readers step through them with
		// AFFECTED_TEST_STRIDE, so the number of bytes written per test must stay in step with
		// that constant.
		for (PartitionAndPath file : mapping.getAffectedTests()) {
			output.writeBytes(abbreviator.abbreviate(file.getPartition()).toByteArray());
			output.writeBytes(abbreviator.abbreviate(file.getUniformPath()).toByteArray());
		}

		return output.toByteArray();
	}

	@Override
	protected @Nullable TestExecutionDelta deserializeEntry(byte @Nullable [] serializedEntry) throws StorageException {
		// A missing store value becomes null, which lets insertOrMerge treat it as a commit with
		// no entry yet.
		if (serializedEntry == null) {
			return null;
		}
		// --- Collect all abbreviation IDs referenced by this entry ---
		Set<StorageAbbreviation> abbreviations = collectEntryAbbreviations(serializedEntry);

		// --- Unabbreviate ---
		Map<StorageAbbreviation, String> abbreviationToString = unabbreviate(abbreviations);

		// --- Rebuild the entry ---
		return deserializeEntry(serializedEntry, abbreviationToString);
	}

	private static @NonNull Set<StorageAbbreviation> collectEntryAbbreviations(byte @NonNull [] serializedEntry) {
		Set<StorageAbbreviation> abbreviations = new HashSet<>();

		// commit branch name abbreviation
		abbreviations.add(StorageAbbreviation.readFrom(serializedEntry, BRANCH_ID_OFFSET));
		// The branch and test IDs are resolved together, so rebuilding one entry needs only one
		// unabbreviation call.
		collectTestAbbreviations(serializedEntry, abbreviations);

		return abbreviations;
	}

	private static TestExecutionDelta deserializeEntry(byte[] serializedEntry, Map<StorageAbbreviation, String> abbreviationToString) {
		// Commit
		CommitDescriptor commit = new CommitDescriptor(abbreviationToString.get(StorageAbbreviation.readFrom(serializedEntry, BRANCH_ID_OFFSET)),
				ByteArrayUtils.getLongFromByteArray(serializedEntry, TIMESTAMP_OFFSET));

		TestExecutionDelta testExecutionDelta = new TestExecutionDelta(commit);

		// Affected tests
		readAffectedTests(serializedEntry, abbreviationToString, testExecutionDelta::addAffectedTestExecution);
		return testExecutionDelta;
	}

	/** Collect all distinct affected tests across multiple commits. */
	public Set<PartitionAndPath> collectAffectedTestExecutions(List<CommitDescriptor> commits) throws StorageException {
		Set<PartitionAndPath> affectedTests = new HashSet<>();
		// Commits are read in batches of 500, which limits how many keys and abbreviation IDs each
		// store call has to handle.
		for (List<CommitDescriptor> commitBatch : Lists.partition(commits, 500)) {
			List<byte[]> commitBatchKeys = CollectionUtils.map(commitBatch, CommitAssociationIndexBase::createCommitKey);
			// The returned list follows the order of the keys and holds null for commits that have
			// no entry; those are skipped below.
			List<byte @Nullable []> serializedValuesByCommit = store.get(commitBatchKeys);

			// Collect all abbreviation IDs across the entire batch so unabbreviation
			// queries the database at most once.
			Set<StorageAbbreviation> abbreviations = collectAbbreviationBatch(serializedValuesByCommit);

			// Unabbreviate all IDs in one call
			Map<StorageAbbreviation, String> abbreviationToString = unabbreviate(abbreviations);

			for (byte @Nullable [] serializedEntry : serializedValuesByCommit) {
				if (serializedEntry != null) {
					readAffectedTests(serializedEntry, abbreviationToString, affectedTests::add);
				}
			}
		}
		return affectedTests;
	}

	private static @NonNull Set<StorageAbbreviation> collectAbbreviationBatch(List<byte @Nullable []> serializedValues) {
		Set<StorageAbbreviation> abbreviations = new HashSet<>();
		// --- Collect all affected test abbreviation IDs referenced in these entries ---
		for (byte @Nullable [] serializedEntry : serializedValues) {
			if (serializedEntry != null) {
				collectTestAbbreviations(serializedEntry, abbreviations);
			}
		}
		return abbreviations;
	}

	private static void collectTestAbbreviations(byte[] serializedEntry, Set<StorageAbbreviation> abbreviations) {
		forEachAffectedTest(serializedEntry, (partition, uniformPath) -> {
			abbreviations.add(partition);
			abbreviations.add(uniformPath);
		});
	}

	private static void readAffectedTests(byte[] serializedEntry, Map<StorageAbbreviation, String> abbreviationToString,
			Consumer<PartitionAndPath> consumer) {
		// Affected tests
		forEachAffectedTest(serializedEntry,
				(partition, uniformPath) -> consumer.accept(new PartitionAndPath(
						abbreviationToString.get(partition),
						abbreviationToString.get(uniformPath))));
	}

	private static void forEachAffectedTest(byte[] serializedEntry, AffectedTestConsumer consumer) {
		// A count of zero writes no test section, so the loop does not run and nothing beyond the
		// 16-byte header is read.
		int numAffectedTests = ByteArrayUtils.getIntFromByteArray(serializedEntry, AFFECTED_TEST_COUNT_OFFSET);
		int offset = FIRST_AFFECTED_TEST_OFFSET;
		for (int i = 0; i < numAffectedTests; i++) {
			StorageAbbreviation partition = StorageAbbreviation.readFrom(serializedEntry, offset);
			StorageAbbreviation uniformPath = StorageAbbreviation.readFrom(serializedEntry, offset + 4);
			offset += AFFECTED_TEST_STRIDE;
			consumer.accept(partition, uniformPath);
		}
	}

	/** Unabbreviates a set of abbreviation IDs into a map from abbreviation ID to string */
	private Map<StorageAbbreviation, String> unabbreviate(Set<StorageAbbreviation> abbreviations) throws StorageException {
		return getStorageAbbreviator().unabbreviateAsMap(abbreviations);
	}

	private IStorageAbbreviator getStorageAbbreviator() {
		// Throws if the store has no abbreviation capability, because every entry holds IDs and
		// cannot be read without one.
		return store.getCapability(IAbbreviationStoreCapability.class)
				.orElseThrow()
				.abbreviator();
	}

	/**
	 * Represents which files have been affected in a commit.
	 */
	@IndexValueClass
	public static class TestExecutionDelta extends CommitAssociatedObjectBase {

		private static final long serialVersionUID = 1L;
		/** Tests affected by the change in this commit. */
		private final List<PartitionAndPath> affectedTests = new ArrayList<>();

		/** Constructor. */
		public TestExecutionDelta(CommitDescriptor commit) {
			super(commit);
		}

		/** Add a partition/path combination. */
		public void addAffectedTestExecution(PartitionAndPath affectedTest) {
			affectedTests.add(affectedTest);
		}

		/** Add partition/path combinations. */
		public void addAffectedTestExecutions(Collection<PartitionAndPath> affectedTests) {
			this.affectedTests.addAll(affectedTests);
		}

		/** Gets affected tests. */
		public UnmodifiableList<PartitionAndPath> getAffectedTests() {
			// Callers get a read-only view; the only way to change the list is through the add
			// methods.
			return CollectionUtils.asUnmodifiable(affectedTests);
		}
	}

	@FunctionalInterface
	private interface AffectedTestConsumer {
		void accept(StorageAbbreviation partition, StorageAbbreviation uniformPath);
	}

}
