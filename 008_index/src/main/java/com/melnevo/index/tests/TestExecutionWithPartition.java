package com.melnevo.index.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A {@link TestExecution} including the name of the partition it came from and
 * a list of the (prior) commits it covers.
 */
@IndexValueClass
public class TestExecutionWithPartition implements Serializable {

	/**
	 * The serialized size of the test execution.
	 * <p>
	 * With the double being 8 bytes and each "NULL" pointer 4 bytes.
	 */
	private static final int TEST_EXECUTION_SIZE_WITHOUT_TEST_LOCATIONS = Byte.BYTES + Double.BYTES + Byte.BYTES
			+ Integer.BYTES * 5;

	/** The serialized size of a {@link CommitDescriptor}. */
	private static final int COMMIT_DESCRIPTOR_SIZE = Integer.BYTES + Long.BYTES;

	/** Whether the execution was artificially created/inserted. */
	private static final byte ARTIFICIAL_EXECUTION_FLAG = 1;

	/** Whether a message is present in the {@link TestExecution}. */
	private static final byte MESSAGE_PRESENT_FLAG = 1 << 1;

	/** Whether a hash is present in the {@link TestExecution}. */
	private static final byte HASH_PRESENT_FLAG = 1 << 2;

	/** Whether an execution unit is present in the {@link TestExecution}. */
	private static final byte EXECUTION_UNIT_PRESENT_FLAG = 1 << 3;

	/** Whether an external link is present in the {@link TestExecution}. */
	private static final byte EXTERNAL_LINK_PRESENT_FLAG = 1 << 4;

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Documentation in accessor. */
	@JsonProperty("testExecution")
	private final TestExecution testExecution;

	/** Documentation in accessor. */
	@JsonProperty("partition")
	private final String partition;

	/** Documentation in accessor. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/**
	 * Whether the execution was artificially created/inserted (e.g., during a
	 * merge).
	 */
	@SuppressWarnings("unused")
	@JsonProperty("isArtificialMergeTestExecution")
	private final boolean artificialMergeTestExecution;

	/**
	 * The commits that this test execution covers: This turns out to be the
	 * HEAD commits of each parent. We need to store some past commits, because
	 * we only ignore duplicates (i.e., test execution update) of exact
	 * commits/HEADs, not ancestors. So we need to remember which duplicates we
	 * already handled.
	 */
	@JsonProperty("predecessorCommits")
	private final List<CommitDescriptor> predecessorCommits = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public TestExecutionWithPartition(@JsonProperty("testExecution") TestExecution testExecution,
			@JsonProperty("partition") String partition, @JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("predecessorCommits") Collection<CommitDescriptor> predecessorCommits) {
		this(testExecution, partition, commit, predecessorCommits, false);
	}

	/**
	 * Constructor without default values for all fields. Used for testing and
	 * internal purposes.
	 */
	@VisibleForTesting
	TestExecutionWithPartition(TestExecution testExecution, String partition, CommitDescriptor commit,
			Collection<CommitDescriptor> predecessorCommits, boolean isArtificialMergeExecution) {
		// Rejects any predecessor that does not sort strictly before the commit, so an execution
		// can never list its own commit or a later one as covered. This runs before any field is
		// assigned.
		Preconditions.checkState(
				predecessorCommits.stream().allMatch(predecessorCommit -> predecessorCommit.compareTo(commit) < 0),
				"Predecessor commits " + predecessorCommits + " can't come after commit " + commit);
		this.testExecution = testExecution;
		this.partition = partition;
		this.commit = commit;
		this.artificialMergeTestExecution = isArtificialMergeExecution;
		// Duplicates are dropped and the list is sorted, so equals, hashCode and the serialized
		// order do not depend on the order or repetition of the input collection.
		predecessorCommits.stream().distinct().forEach(this.predecessorCommits::add);
		Collections.sort(this.predecessorCommits);
	}

	/** Returns the {@link TestExecution} itself. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** Returns the name of the partition this execution came from. */
	public String getPartition() {
		return partition;
	}

	/** Returns the commit of the execution. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Returns the predecessor commits of this execution. See field documentation
	 * for details.
	 */
	public List<CommitDescriptor> getPredecessorCommits() {
		return CollectionUtils.asUnmodifiable(predecessorCommits);
	}

	/**
	 * Returns a partition-and-path object referencing the originating partition
	 * and this entry's path.
	 */
	public PartitionAndPath getPartitionAndPath() {
		return new PartitionAndPath(partition, testExecution.getUniformPath());
	}

	/**
	 * @see #artificialMergeTestExecution
	 */
	public boolean isArtificialMergeTestExecution() {
		return artificialMergeTestExecution;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TestExecutionWithPartition that = (TestExecutionWithPartition) o;
		return artificialMergeTestExecution == that.artificialMergeTestExecution
				&& Objects.equals(testExecution, that.testExecution)
				&& Objects.equals(partition, that.partition)
				&& Objects.equals(commit, that.commit)
				&& Objects.equals(predecessorCommits, that.predecessorCommits);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(testExecution, partition, commit, artificialMergeTestExecution, predecessorCommits);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Merges a given collection of {@link TestExecutionWithPartition} into one.
	 * This is implemented in a conservative way, i.e., merging sets of test
	 * executions coming from different commit/partition branches. The latest
	 * execution of each branch is taken and, if there are several branches, they
	 * are merged into an artificial execution with the worst available outcome.
	 */
	public static TestExecutionWithPartition merge(CommitDescriptor mergeCommit,
			Collection<TestExecutionWithPartition> testExecutionsWithPartition) {
		// An empty collection has no partition to take and no execution to return, so it is
		// rejected up front instead of failing on the iterator below.
		Preconditions.checkArgument(!testExecutionsWithPartition.isEmpty(),
				"Can't merge empty collection of test executions with partition.");

		// Simplest case: only one execution -> nothing to merge.
		if (testExecutionsWithPartition.size() == 1) {
			return testExecutionsWithPartition.iterator().next();
		}

		// The partition of an arbitrary first element becomes the reference;
		// handleTestExecutionWithPartition asserts that every other element matches it.
		String uniquePartition = testExecutionsWithPartition.iterator().next().getPartition();
		Map<String, TestExecutionWithPartition> latestTestExecutionsWithPartitionPerBranch = new HashMap<>();
		Map<String, CommitDescriptor> latestPredecessorCommitsPerBranch = new HashMap<>();
		testExecutionsWithPartition
				.forEach(testExecutionWithPartition -> handleTestExecutionWithPartition(testExecutionWithPartition,
						uniquePartition, latestTestExecutionsWithPartitionPerBranch, latestPredecessorCommitsPerBranch));

		// Second quite simple case: all from the same branch -> we just need to
		// choose
		// the latest one
		if (latestTestExecutionsWithPartitionPerBranch.size() == 1) {
			// All inputs were on one branch, so the latest one is returned unchanged: it keeps its
			// own commit and is not marked artificial.
			return latestTestExecutionsWithPartitionPerBranch.values().iterator().next();
		}

		// Hard case: we have n > 1 parents. This means we need to create an
		// artificial merge execution with the most severe result value.
		List<TestExecution> latestTestExecutions = CollectionUtils
				.map(latestTestExecutionsWithPartitionPerBranch.values(), TestExecutionWithPartition::getTestExecution);
		// Only the newest execution per branch takes part, so an older failure on a branch that
		// later passed does not make the merged result worse.
		TestExecution mergedTestExecution = TestExecution.mergeWithWorstResult(latestTestExecutions);
		// The merge commit becomes the commit of the new execution and the latest commit of each
		// branch becomes a predecessor. The constructor check requires every such commit to sort
		// before mergeCommit.
		return new TestExecutionWithPartition(mergedTestExecution, uniquePartition, mergeCommit,
				latestPredecessorCommitsPerBranch.values(), true);
	}

	/** Handles a single {@link TestExecutionWithPartition} for the merge. */
	private static void handleTestExecutionWithPartition(TestExecutionWithPartition testExecutionWithPartition,
			String uniquePartition, Map<String, TestExecutionWithPartition> latestTestExecutionsWithPartitionPerBranch,
			Map<String, CommitDescriptor> latestPredecessorCommitsPerBranch) {
		String partition = testExecutionWithPartition.getPartition();
		CCSMAssert.isTrue(uniquePartition.equals(partition),
				() -> "Can't merge test executions from separate partitions: " + uniquePartition + "," + partition);

		// Find latest execution and timestamp per branch.
		String branch = testExecutionWithPartition.getCommit().getBranchName();
		// Keeps the strictly newer commit per branch; on an equal commit the execution seen first
		// stays, so the result then depends on iteration order.
		if (!latestPredecessorCommitsPerBranch.containsKey(branch) ||
				latestPredecessorCommitsPerBranch.get(branch).compareTo(testExecutionWithPartition.getCommit()) < 0) {
			// Both maps are updated together so that their entries for a branch always describe
			// the same execution.
			latestPredecessorCommitsPerBranch.put(branch, testExecutionWithPartition.getCommit());
			latestTestExecutionsWithPartitionPerBranch.put(branch, testExecutionWithPartition);
		}
	}

	/**
	 * Serializes a {@link TestExecutionWithPartition} into a byte array,
	 * abbreviating strings with the given abbreviator. The partition of this
	 * execution is left out; it is supplied at deserialization through the
	 * given {@link PartitionAndPath}.
	 */
	public byte[] serialize(StorageStringAbbreviator abbreviator) throws StorageException {
		// store properties
		int testLocationOffset = getTestLocationsOffset(testExecution);
		int associatedSpecItemsOffset = getAssociatedSpecItemsOffset(testExecution);
		// The layout is the test execution block, one flag byte, then one commit descriptor for
		// the commit and one for each predecessor. For example, 2 test locations, 0 spec items and
		// 1 predecessor give 30 + 12 + 4 + 1 + 12 * 2 = 71 bytes.
		byte[] data = new byte[TEST_EXECUTION_SIZE_WITHOUT_TEST_LOCATIONS + testLocationOffset + associatedSpecItemsOffset + 1
				+ COMMIT_DESCRIPTOR_SIZE * (1 + predecessorCommits.size())];

		serializeTestExecution(abbreviator, data);

		// This must match the sizes that serializeTestExecution writes, because deserialize
		// recomputes the same offset from the decoded execution to find the flag byte.
		int offset = TEST_EXECUTION_SIZE_WITHOUT_TEST_LOCATIONS + testLocationOffset + associatedSpecItemsOffset;
		// The flag byte is still zero from array creation, so setBitFlag only has to OR the bit in
		// when it is set.
		setBitFlag(data, offset, ARTIFICIAL_EXECUTION_FLAG, artificialMergeTestExecution);
		offset += 1;
		serializeCommitDescriptor(data, offset, abbreviator, commit);
		offset += COMMIT_DESCRIPTOR_SIZE;
		for (CommitDescriptor commit : predecessorCommits) {
			serializeCommitDescriptor(data, offset, abbreviator, commit);
			offset += COMMIT_DESCRIPTOR_SIZE;
		}

		return data;
	}

	/** Serializes a single commit descriptor. */
	private static void serializeCommitDescriptor(byte[] data, int offset, StorageStringAbbreviator abbreviator,
			CommitDescriptor commit) throws StorageException {
		// Each descriptor takes 12 bytes: the abbreviated branch name as an int, followed by the
		// timestamp as a long, matching COMMIT_DESCRIPTOR_SIZE.
		ByteArrayUtils.putIntIntoByteArray(data, offset, abbreviator.abbreviate(commit.getBranchName()));
		ByteArrayUtils.putLongIntoByteArray(data, offset + Integer.BYTES, commit.getTimestamp());
	}

	/**
	 * Converts a byte array into a {@link TestExecutionWithPartition}, resolving
	 * strings with the given abbreviator. The partition is read from the given
	 * {@link PartitionAndPath}, as it is not stored inside the data.
	 */
	public static TestExecutionWithPartition deserialize(byte[] data, StorageStringAbbreviator abbreviator,
			PartitionAndPath partitionAndPath) throws StorageException {
		if (data == null) {
			return null;
		}

		// The uniform path and the partition are not stored in the bytes and come from
		// partitionAndPath, so the same data decodes differently under a different key.
		TestExecution testExecution = deserializeTestExecution(data, abbreviator, partitionAndPath.getUniformPath());
		int offset = TEST_EXECUTION_SIZE_WITHOUT_TEST_LOCATIONS + getTestLocationsOffset(testExecution)
				+ getAssociatedSpecItemsOffset(testExecution);
		boolean isArtificialMergeTestExecution = getBitFlag(data[offset], ARTIFICIAL_EXECUTION_FLAG);
		offset += 1;
		CommitDescriptor commit = deserializeCommitDescriptor(data, abbreviator, offset);
		offset += COMMIT_DESCRIPTOR_SIZE;
		List<CommitDescriptor> predecessorCommits = new ArrayList<>();
		// No count of predecessors is stored. Every 12-byte block left after the commit is read as
		// a predecessor, so the array must end exactly after the last one.
		while (offset < data.length) {
			predecessorCommits.add(deserializeCommitDescriptor(data, abbreviator, offset));
			offset += COMMIT_DESCRIPTOR_SIZE;
		}

		return new TestExecutionWithPartition(testExecution, partitionAndPath.getPartition(), commit, predecessorCommits,
				isArtificialMergeTestExecution);
	}

	/** Deserializes a single commit descriptor. */
	@NonNull
	private static CommitDescriptor deserializeCommitDescriptor(byte[] data, StorageStringAbbreviator abbreviator,
			int offset) throws StorageException {
		String branch = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset));
		long timestamp = ByteArrayUtils.getLongFromByteArray(data, offset + Integer.BYTES);
		return new CommitDescriptor(branch, timestamp);
	}

	/** Serializes a given {@link TestExecution} into the given byte[]. */
	private void serializeTestExecution(StorageStringAbbreviator abbreviator, byte[] data) throws StorageException {
		int offset = 0;
		boolean messagePresent = testExecution.getMessage().isPresent();
		boolean hashPresent = testExecution.getHash() != null;
		boolean externalLinkPresent = testExecution.getExternalLink() != null;
		boolean executionUnitPresent = testExecution.getExecutionUnit() != null;
		boolean testLocationsPresent = testExecution.getTestLocations() != null;
		boolean associatedSpecItemsPresent = testExecution.getAssociatedSpecItems() != null;

		// All four presence bits share byte 0. Test locations and spec items have no bit because
		// their counts are stored explicitly.
		setBitFlag(data, offset, MESSAGE_PRESENT_FLAG, messagePresent);
		setBitFlag(data, offset, HASH_PRESENT_FLAG, hashPresent);
		setBitFlag(data, offset, EXTERNAL_LINK_PRESENT_FLAG, externalLinkPresent);
		setBitFlag(data, offset, EXECUTION_UNIT_PRESENT_FLAG, executionUnitPresent);
		offset += 1;
		ByteArrayUtils.putDoubleIntoByteArray(data, offset, testExecution.getDurationSeconds());
		offset += Double.BYTES;
		// The result is stored as a one-byte ordinal, so reordering ETestExecutionResult constants
		// changes what existing data decodes to.
		data[offset] = (byte) testExecution.getResult().ordinal();
		offset += 1;

		// each optional string occupies a fixed slot, written only if present
		if (messagePresent) {
			ByteArrayUtils.putIntIntoByteArray(data, offset,
					abbreviator.abbreviate(testExecution.getMessage().get()));
		}
		// The slot is skipped even when absent, so every field after it stays at a fixed offset
		// whatever strings are present.
		offset += Integer.BYTES;
		if (hashPresent) {
			ByteArrayUtils.putIntIntoByteArray(data, offset, abbreviator.abbreviate(testExecution.getHash()));
		}
		offset += Integer.BYTES;
		if (externalLinkPresent) {
			ByteArrayUtils.putIntIntoByteArray(data, offset, abbreviator.abbreviate(testExecution.getExternalLink()));
		}
		offset += Integer.BYTES;
		if (executionUnitPresent) {
			ByteArrayUtils.putIntIntoByteArray(data, offset, abbreviator.abbreviate(testExecution.getExecutionUnit()));
		}
		offset += Integer.BYTES;
		int numberTestLocations = getNumberOfTestLocations(testExecution);
		// A null list and an empty list are both written as count 0, and deserialization turns
		// both into null.
		ByteArrayUtils.putIntIntoByteArray(data, offset, numberTestLocations);
		if (testLocationsPresent) {
			List<Integer> abbreviations = abbreviator.abbreviate(testExecution.getTestLocations());
			for (Integer abbreviation : abbreviations) {
				// The offset advances before each write because the count occupies the current
				// slot, so each element lands in the slot after the previous one.
				offset += Integer.BYTES;
				ByteArrayUtils.putIntIntoByteArray(data, offset, abbreviation);
			}
		}
		offset += Integer.BYTES;
		int numberAssociatedSpecItems = getNumberOfAssociatedSpecItems(testExecution);
		ByteArrayUtils.putIntIntoByteArray(data, offset, numberAssociatedSpecItems);
		if (associatedSpecItemsPresent) {
			List<Integer> abbreviations = abbreviator.abbreviate(testExecution.getAssociatedSpecItems());
			for (Integer abbreviation : abbreviations) {
				offset += Integer.BYTES;
				ByteArrayUtils.putIntIntoByteArray(data, offset, abbreviation);
			}
		}

	}

	/**
	 * Deserializes a given byte array input into a {@link TestExecution}
	 * instance.
	 */
	@NonNull
	private static TestExecution deserializeTestExecution(byte[] data, StorageStringAbbreviator abbreviator,
			String uniformPath) throws StorageException {
		int offset = 0;
		boolean messagePresent = getBitFlag(data[offset], MESSAGE_PRESENT_FLAG);
		boolean hashPresent = getBitFlag(data[offset], HASH_PRESENT_FLAG);
		boolean externalLinkPresent = getBitFlag(data[offset], EXTERNAL_LINK_PRESENT_FLAG);
		boolean executionUnitPresent = getBitFlag(data[offset], EXECUTION_UNIT_PRESENT_FLAG);
		offset += 1;
		double durationInSeconds = ByteArrayUtils.getDoubleFromByteArray(data, offset);
		offset += Double.BYTES;
		// The raw byte is used as an index, so a byte that is not a valid ordinal throws
		// ArrayIndexOutOfBoundsException.
		ETestExecutionResult result = ETestExecutionResult.values()[data[offset]];
		offset += 1;

		String message = getStringIfPresent(messagePresent, abbreviator, data, offset);
		offset += Integer.BYTES;
		String hash = getStringIfPresent(hashPresent, abbreviator, data, offset);
		offset += Integer.BYTES;
		String externalLink = getStringIfPresent(externalLinkPresent, abbreviator, data, offset);
		offset += Integer.BYTES;
		String executionUnit = getStringIfPresent(executionUnitPresent, abbreviator, data, offset);
		offset += Integer.BYTES;
		int numberOfTestLocations = ByteArrayUtils.getIntFromByteArray(data, offset);
		List<String> testLocations = null;
		if (numberOfTestLocations > 0) {
			testLocations = new ArrayList<>();
			for (int i = 0; i < numberOfTestLocations; i++) {
				offset += Integer.BYTES;
				testLocations.add(abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset)));
			}
		}
		// Advances past the last location, or past the count itself when there are none, mirroring
		// the serializer.
		offset += Integer.BYTES;
		int numberOfAssociatedSpecItems = ByteArrayUtils.getIntFromByteArray(data, offset);
		List<String> associatedSpecItems = null;
		if (numberOfAssociatedSpecItems > 0) {
			associatedSpecItems = new ArrayList<>();
			for (int i = 0; i < numberOfAssociatedSpecItems; i++) {
				offset += Integer.BYTES;
				associatedSpecItems.add(abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset)));
			}
		}

		return new TestExecution(uniformPath, testLocations, durationInSeconds, result, message, hash,
				externalLink, executionUnit, associatedSpecItems);
	}

	/** Returns whether the bit flag is set in the given byte. */
	private static boolean getBitFlag(byte data, byte flag) {
		// Tests exactly the given bit, so flags that share a byte do not interfere with each
		// other.
		return (data & flag) == flag;
	}

	/** Sets the bit flag at the given byte. */
	private static void setBitFlag(byte[] data, int offset, byte flag, boolean set) {
		// Bits are only ever set and never cleared, which relies on the target byte starting out
		// zero.
		if (set) {
			data[offset] |= flag;
		}
	}

	/** Determines the number of test locations of an {@link TestExecution}. */
	private static int getNumberOfTestLocations(TestExecution testExecution) {
		List<String> testLocations = testExecution.getTestLocations();
		if (testLocations == null) {
			return 0;
		}
		return testLocations.size();
	}

	/** Returns the offset of the test locations of an {@link TestExecution}. */
	private static int getTestLocationsOffset(TestExecution testExecution) {
		// One int for the count plus one int per location. For example, 3 locations take (3 + 1) *
		// 4 = 16 bytes, and none takes 4 bytes.
		return (getNumberOfTestLocations(testExecution) + 1) * Integer.BYTES;
	}

	/**
	 * Determines the number of associated spec items of an {@link TestExecution}.
	 */
	private static int getNumberOfAssociatedSpecItems(TestExecution testExecution) {
		if (testExecution.getAssociatedSpecItems() == null) {
			return 0;
		}
		return testExecution.getAssociatedSpecItems().size();
	}

	/** Returns the offset of the associated spec items of an {@link TestExecution}. */
	private static int getAssociatedSpecItemsOffset(TestExecution testExecution) {
		return (getNumberOfAssociatedSpecItems(testExecution) + 1) * Integer.BYTES;
	}

	/** Returns the unabbreviated String if it is present. */
	@Nullable
	private static String getStringIfPresent(boolean stringPresent, StorageStringAbbreviator abbreviator, byte[] data,
			int offset) throws StorageException {
		if (stringPresent) {
			return abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset));
		}
		return null;
	}

}
