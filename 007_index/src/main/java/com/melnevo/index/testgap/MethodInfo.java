package com.melnevo.index.testgap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

import com.melnevo.index.testgap.ExecutedMethodIndex.ExecutedMethodAccessKey;

/**
 * Provides information about a method. The hash and the predecessor (if there is
 * one) is stored, the {@link AssociatedMethodInfo} encapsulates the predecessor
 * (if it exists) information into a new {@link MethodInfo} object.
 */
@IndexValueClass
public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	private final String methodName;

	private final long creationTimestamp;

	private final long lastChangedTimestamp;

	private final String hash;

	private final boolean isTrivial;

	/**
	 * The keys for the cross annotation index build from the re-execution data.
	 * These are not stored in the {@link MethodInfoIndex} but in the
	 * {@link ExecutedMethodIndex}.
	 */
	private Set<ExecutedMethodAccessKey> crossAnnotationKeys;

	private final CommitDescriptor lastInfoUpdateCommit;

	private PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/**
	 * Mapping of the index of the (semantically) unchanged predecessors in your
	 * predecessors list to the commit timestamp when the method had an actual
	 * change. If a method has multiple predecessors, it might be the case that
	 * it was changed in one of the corresponding commits since the last method
	 * info update, but it is still semantically equivalent because it has not
	 * changed in the other branches. If no element is present in this list, the
	 * method had a real change since the last info update. In this case, the
	 * {@link #lastChangedTimestamp} is equal to the {@link #lastInfoUpdateCommit}.
	 */
	private PairList<Integer, Long> semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;

	/**
	 * @param lastInfoUpdateCommit
	 *            the commit where the method was visited (and probably updated).
	 * @param predecessorCommitsWithKeys
	 *            the list of predecessor commits with keys for this method
	 *            (usually there will be only one element but in released
	 *            versions or if there have been past merge conflicts there can be
	 *            more than one) or containing a dummy predecessor (see
	 *            {@link #addDummyPredecessor(String, PairList)}) for every
	 *            branch, if this method is new on that branch.
	 * @param semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp
	 *            a mapping of the index of the (semantically) unchanged
	 *            predecessors in your predecessors list to the commit timestamp
	 *            when the method had an actual change. If it is left empty, there
	 *            were no (semantically) unchanged predecessors in the list,
	 *            which means {@link #lastChangedTimestamp} equals the
	 *            {@link #lastInfoUpdateCommit}.
	 */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor,
					String> predecessorCommitsWithKeys,
			Set<ExecutedMethodAccessKey> crossAnnotationKeys,
			boolean isTrivial, PairList<Integer, Long> semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp) {
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.hash = hash;
		this.predecessorCommitsWithKeys = predecessorCommitsWithKeys;
		this.crossAnnotationKeys = crossAnnotationKeys;
		this.isTrivial = isTrivial;
		this.semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp = semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;
	}

	/**
	 * Convenience constructor, exclusively for testing purposes. The method is
	 * non-trivial and has no semantically equivalent predecessors.
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor,
					String> predecessorCommitsWithKeys,
			Set<ExecutedMethodAccessKey> crossAnnotationKeys) {
		this(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				predecessorCommitsWithKeys, crossAnnotationKeys, false, new PairList<>());
	}

	/**
	 * Convenience constructor, exclusively for testing purposes. Inserts a single
	 * dummy predecessor on a dummy branch.
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), "", creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), false, new PairList<>());
	}

	/**
	 * Convenience constructor, exclusively for testing purposes.
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp,
			CommitDescriptor lastInfoUpdateCommit,
			String predecessorKey, CommitDescriptor predecessor) {
		this(methodName, creationTimestamp, lastChangeTimestamp, "", lastInfoUpdateCommit,
				zipPredecessors(predecessorKey, predecessor), CollectionUtils.emptySet(), false, new PairList<>());
	}

	@VisibleForTesting
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
			PairList<Integer, Long> semanticallyEquivalentPredecessorsWithLastChangeTimestamp) {
		this(methodName, creationTimestamp, lastChangeTimestamp, "", lastInfoUpdateCommit, predecessorCommitsWithKeys,
				CollectionUtils.emptySet(), false, semanticallyEquivalentPredecessorsWithLastChangeTimestamp);
	}

	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, boolean isTrivial) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), "", creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), isTrivial, new PairList<>());
	}

	/**
	 * Convenience constructor, exclusively for testing purposes.
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, String hash) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), hash, creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), false, new PairList<>());
	}

	/**
	 * Creates a predecessor commit list that consists only of a dummy commit on
	 * the branch "dummy-branch-for-testing".
	 */
	private static PairList<CommitDescriptor, String> createPredecessorListWithOnlyOneDummyOnDummyBranch() {
		PairList<CommitDescriptor, String> predecessors = new PairList<>();
		addDummyPredecessor("dummy-branch-for-testing", predecessors);
		return predecessors;
	}

	/**
	 * Combines the key and predecessor if the key is not null.
	 */
	private static PairList<CommitDescriptor, String> zipPredecessors(String predecessorKey,
			CommitDescriptor predecessor) {
		// A null key yields no predecessors at all, not a dummy. Callers of
		// hasNoPredecessorOnCurrentBranch will then see the logged error.
		if (predecessorKey == null) {
			return new PairList<>();
		}
		// A singleton map, so exactly one predecessor in insertion order.
		return new PairList<>(Collections.singletonMap(predecessor, predecessorKey));
	}

	public List<CommitDescriptor> extractPredecessorCommits() {
		return this.getPredecessorCommitsWithKeys().extractFirstList();
	}

	public List<String> extractPredecessorKeys() {
		return this.getPredecessorCommitsWithKeys().extractSecondList();
	}

	/**
	 * Returns the predecessor and its key in the given branch, or <code>null</code>
	 * if there is no dummy-free predecessor for the given branch.
	 */
	public @Nullable Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		// Dummy entries are skipped so that a branch where the method is new yields null.
		return this.getPredecessorCommitsWithKeys().stream()
				.filter(predecessor -> predecessor.getFirst().getBranchName().equals(branchName)
						&& !isDummyCommit(predecessor.getFirst()))
				.findFirst().orElse(null);
	}

	/**
	 * Inserts a dummy predecessor for the given branch into the given
	 * predecessor list.
	 */
	public static void addDummyPredecessor(String branchName, PairList<CommitDescriptor, String> predecessorList) {
		// Timestamp 0 is what isDummyCommit treats as the dummy marker. The key is null.
		predecessorList.add(new CommitDescriptor(branchName, 0), null);
	}

	/**
	 * Returns <code>true</code> if the given commit is a dummy (i.e. a place holder
	 * for the start of a new method in a branch.
	 */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		// Any commit with timestamp 0 counts as a dummy, whatever its branch.
		return commit.getTimestamp() == 0;
	}

	/**
	 * Returns <code>true</code> if there is no predecessor on the current branch.
	 * For every new existing branch a new dummy predecessor is inserted at the
	 * front of the predecessor list so we only have to check whether the first
	 * commit is a dummy commit.
	 */
	public boolean hasNoPredecessorOnCurrentBranch() {
		// The list should hold at least a dummy. An empty list is logged and treated as having no
		// predecessor.
		if (predecessorCommitsWithKeys.isEmpty()) {
			LOGGER.error(
					"The method " + methodName + " has no predecessors, but should at least have a dummy predecessor.");
			return true;
		}
		// Relies on a new branch's dummy being at the front of the list, so only the first entry
		// is checked.
		return isDummyCommit(predecessorCommitsWithKeys.getFirst(0));
	}

	/** Returns the hash for this method. */
	public String getHash() {
		return hash;
	}

	/**
	 * Returns whether the method is trivial. Note: "Trivial" methods are not
	 * relevant for the TGA treemap.
	 */
	public boolean isTrivial() {
		return isTrivial;
	}

	/** Returns the name for this method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the timestamp of when this method was created. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Returns the timestamp of when this method was last changed. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/**
	 * Returns the commit at which this information was last updated. If the source
	 * code changed in the mean time, the last changed timestamp precedes this
	 * commit.
	 */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/**
	 * Returns the {@link ExecutedMethodAccessKey}s that were assigned during
	 * re-execution to this method, i.e. the test cases that contain it. Might return
	 * <code>null</code> if no cross annotation index is used.
	 */
	public Set<ExecutedMethodAccessKey> getCrossAnnotationKeys() {
		return crossAnnotationKeys;
	}

	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return predecessorCommitsWithKeys;
	}

	@Override
	public String toString() {
		return "MethodInfo [methodName=" + methodName + ", creationTimestamp=" + creationTimestamp
				+ ", lastChangedTimestamp=" + lastChangedTimestamp + ", hash=" + hash + ", lastInfoUpdateCommit="
				+ lastInfoUpdateCommit + ", predecessorCommits=" + getPredecessorCommitsWithKeys() + ", crossAnnotationKeys="
				+ crossAnnotationKeys + "]";
	}

	/**
	 * The trivial flag and the equivalence list take no part in equality or hashing. Infos
	 * differing only in those are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(methodName, creationTimestamp, lastChangedTimestamp, hash,
				lastInfoUpdateCommit, getPredecessorCommitsWithKeys(), crossAnnotationKeys);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof MethodInfo) {
			MethodInfo otherInfo = (MethodInfo) other;
			return Objects.equals(methodName, otherInfo.methodName)
					&& Objects.equals(creationTimestamp, otherInfo.creationTimestamp)
					&& Objects.equals(lastChangedTimestamp, otherInfo.lastChangedTimestamp)
					&& Objects.equals(hash, otherInfo.hash)
					&& Objects.equals(lastInfoUpdateCommit, otherInfo.lastInfoUpdateCommit)
					&& Objects.equals(getPredecessorCommitsWithKeys(), otherInfo.getPredecessorCommitsWithKeys())
					&& Objects.equals(crossAnnotationKeys, otherInfo.crossAnnotationKeys);
		}
		return false;
	}

	/**
	 * Writes the fixed part in the exact order deserializeWithoutCrossAnnotationsFrom reads it:
	 * creation timestamp, last change timestamp, update commit branch and timestamp, hash, name,
	 * trivial flag. Reordering either side breaks every stored entry. writeUTF throws if hash or
	 * name is null.
	 */
	void serializeWithoutCrossAnnotationsTo(DataOutputStream dataStream) throws IOException {
		dataStream.writeLong(creationTimestamp);
		dataStream.writeLong(lastChangedTimestamp);
		dataStream.writeUTF(lastInfoUpdateCommit.getBranchName());
		dataStream.writeLong(lastInfoUpdateCommit.getTimestamp());
		dataStream.writeUTF(hash);
		dataStream.writeUTF(methodName);
		dataStream.writeBoolean(isTrivial);
	}

	/**
	 * The record is a predecessor count, then key, branch and timestamp per predecessor, then the
	 * key count and keys, then the index and timestamp pairs. readCrossAnnotationInfo must read
	 * exactly this order. A null cross annotation key set or equivalence list throws here, so
	 * infos from deserializeWithoutCrossAnnotationsFrom need readCrossAnnotationInfo first.
	 */
	void serializeCrossAnnotationInfo(DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(predecessorCommitsWithKeys.size());
		for (Pair<CommitDescriptor, String> predecessorWithKey : predecessorCommitsWithKeys) {
			// if the key is null we replace it with an empty string since writeUTF does not
			// support null values
			outputStream.writeUTF(StringUtils.emptyIfNull(predecessorWithKey.getSecond()));
			outputStream.writeUTF(predecessorWithKey.getFirst().getBranchName());
			outputStream.writeLong(predecessorWithKey.getFirst().getTimestamp());
		}
		outputStream.writeInt(crossAnnotationKeys.size());
		for (ExecutedMethodAccessKey key : crossAnnotationKeys) {
			outputStream.writeUTF(key.toMethodEntryKey());
		}
		outputStream.writeInt(semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.size());
		for (Pair<Integer, Long> predecessor : semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp) {
			outputStream.writeInt(predecessor.getFirst());
			outputStream.writeLong(predecessor.getSecond());
		}
	}

	/**
	 * Replaces all three lists wholesale. A key stored as empty comes back as null, so dummy
	 * predecessors (written with null keys) keep a null key after a round trip.
	 */
	void readCrossAnnotationInfo(DataInputStream dataInputStream) throws IOException {
		int predecessorCount = dataInputStream.readInt();
		predecessorCommitsWithKeys = new PairList<>(predecessorCount);
		for (int i = 0; i < predecessorCount; i++) {
			// if the key is empty we set it to null
			String predecessorKey = StringUtils.nullIfEmpty(dataInputStream.readUTF());
			predecessorCommitsWithKeys.add(
					new CommitDescriptor(dataInputStream.readUTF(), dataInputStream.readLong()),
					predecessorKey
			);
		}
		int crossAnnotationKeyCount = dataInputStream.readInt();
		crossAnnotationKeys = new HashSet<>(crossAnnotationKeyCount);
		for (int i = 0; i < crossAnnotationKeyCount; i++) {
			crossAnnotationKeys.add(ExecutedMethodAccessKey.fromMethodEntryKey(dataInputStream.readUTF()));
		}
		int semanticallyEquivalentPredecessorCount = dataInputStream.readInt();
		semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp = new PairList<>(
				semanticallyEquivalentPredecessorCount);
		for (int i = 0; i < semanticallyEquivalentPredecessorCount; i++) {
			semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.add(dataInputStream.readInt(),
					dataInputStream.readLong());
		}
	}

	/**
	 * Leaves the predecessors, cross annotation keys and equivalence list null. Methods that
	 * iterate them throw until readCrossAnnotationInfo has filled them. The commit read here is
	 * the last info update commit, although the local is named creationCommit.
	 */
	static MethodInfo deserializeWithoutCrossAnnotationsFrom(DataInputStream dataStream) throws IOException {
		long creationTimestamp = dataStream.readLong();
		long lastChangedTimestamp = dataStream.readLong();
		String creationCommitBranch = dataStream.readUTF();
		long creationCommitTimestamp = dataStream.readLong();
		CommitDescriptor creationCommit = new CommitDescriptor(creationCommitBranch, creationCommitTimestamp);
		String hash = dataStream.readUTF();
		String methodName = dataStream.readUTF();
		boolean isTrivial = dataStream.readBoolean();
		return new MethodInfo(methodName, creationTimestamp, lastChangedTimestamp, hash, creationCommit, null, null,
				isTrivial, null);
	}

	/**
	 * Loads the method info for the predecessors of this method.
	 *
	 * @throws StorageException
	 *             if the predecessor index could not be loaded.
	 */
	public @NonNull List<AssociatedMethodInfo> calculatePredecessors(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		// Null only for infos read without cross annotation data. These yield no predecessors.
		if (predecessorCommitsWithKeys == null) {
			return result;
		}

		for (Pair<CommitDescriptor, String> predecessorWithKey : predecessorCommitsWithKeys) {
			CommitDescriptor predecessorCommit = predecessorWithKey.getFirst();
			String predecessorKey = predecessorWithKey.getSecond();
			// Dummy entries mark a new method on a branch and have no index entry to load.
			if (isDummyCommit(predecessorCommit)) {
				continue;
			}

			// Opens the index as of the predecessor commit, so the info reflects the method at
			// that point in history.
			MethodInfoIndex index = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(predecessorCommit.getBranchName(),
							predecessorCommit.getTimestamp()));

			String predecessorUniformPath = MethodInfoIndex.getUniformPathFromKey(predecessorKey);
			OffsetBasedRegion predecessorRegion = MethodInfoIndex.getRegion(predecessorKey);
			MethodInfo predecessorInfo = index.getMethodInfoWithCrossAnnotationInfo(predecessorUniformPath,
					predecessorRegion);
			// A real predecessor must exist in the index at its commit. A miss fails the assertion
			// rather than being skipped.
			CCSMAssert.isNotNull(predecessorInfo, "Incorrect predecessor info for method " + this + " at "
					+ lastInfoUpdateCommit + ": Predecessor " + predecessorKey + " at " + predecessorCommit
					+ " not found in index");
			result.add(new AssociatedMethodInfo(predecessorUniformPath, predecessorRegion, predecessorInfo));
		}

		return result;
	}

	/**
	 * Returns whether the method had a real change since its predecessor method. It
	 * is possible, that it was changed at a commit, but this change was removed
	 * again later so the method is unchanged, i.e. the content of it is equal to
	 * the predecessor method.
	 */
	public boolean hadARealChangeSinceItsPredecessor() {
		// An added method counts as changed. Otherwise the method changed only if its last change
		// happened at the update commit itself. An older timestamp means the content was inherited
		// unchanged.
		return this.isAddedMethod() || lastChangedTimestamp == this.getLastInfoUpdateCommit().getTimestamp();
	}

	/**
	 * Returns true if this method info stems from a merge conflict resolution (i.e.
	 * it comes from a merge commit and it was not simply merged).
	 */
	public boolean isMergeConflictResolution() {
		// More than one predecessor with no semantically equivalent one means no branch supplied
		// the content unchanged.
		return isFromMergeCommit() && semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.isEmpty();
	}

	private boolean isFromMergeCommit() {
		return predecessorCommitsWithKeys.size() > 1;
	}

	/**
	 * Returns whether the method was added in the commit of its last info update.
	 */
	public boolean isAddedMethod() {
		// Compares raw timestamps only, so the branch of the update commit plays no part.
		return creationTimestamp == lastInfoUpdateCommit.getTimestamp();
	}

	public PairList<Integer, Long> getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp() {
		return semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;
	}

	/**
	 * The last change timestamp depends on from which predecessor (and thus
	 * branch/branch merge) we actually merged the predecessor without conflict.
	 * This may be a different one in case of a semantic merge.
	 */
	public long getLastChangeTimestampForPredecessorCommit(CommitDescriptor commit) {
		// Finds the position of the commit in the predecessor list, then looks that position up
		// among the equivalent indices. For example, predecessors [A, B] with equivalence list
		// [(1, 500)] give 500 for B. They give -1 for A, and also for a commit that is not a
		// predecessor. Callers must treat -1 as "unknown", not as a timestamp.
		int index = predecessorCommitsWithKeys.indexOfFirst(commit);
		if (index < 0) {
			LOGGER.error("The specified commit is not part of the method's predecessors " + commit.toString());
			return -1;
		}
		int indexInSemanticallyEquivalentPredecessors = semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp
				.indexOfFirst(index);

		if (indexInSemanticallyEquivalentPredecessors < 0) {
			LOGGER.error("Could not find the last change timestamp for the given commit: " + commit.toString());
			return -1;
		}
		return semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp
			.getSecond(indexInSemanticallyEquivalentPredecessors);
	}

	/**
	 * Returns the predecessor commit at the given index of the predecessor commits, if that predecessor is
	 * semantically equivalent to this method.
	 */
	public Optional<CommitDescriptor> getSemanticallyEquivalentPredecessorCommitForBranchIndex(int index) {
		if (semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.getFirstList().contains(index)) {
			return Optional.of(predecessorCommitsWithKeys.getFirst(index));
		}
		return Optional.empty();
	}

	public List<CommitDescriptor> getSemanticallyEquivalentPredecessorCommits() {
		int index = 0;
		List<CommitDescriptor> semanticallyEquivalentPredecessors = new ArrayList<>();
		for (Pair<CommitDescriptor, String> predecessorCommitWithKey : predecessorCommitsWithKeys) {
			// The index advances for every predecessor, matched or not, so it stays aligned with
			// the positions stored in the equivalence list.
			if (semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.getFirstList().contains(index++)) {
				semanticallyEquivalentPredecessors.add(predecessorCommitWithKey.getFirst());
			}
		}
		return semanticallyEquivalentPredecessors;
	}

	/**
	 * Returns whether the method is relevant for the TGA treemap, i.e. whether it
	 * is neither trivial nor test code.
	 */
	public boolean isRelevantForTgaTreemap(boolean isTestCode) {
		return !this.isTrivial && !isTestCode;
	}

	/**
	 * Returns whether the method is relevant for the TGA treemap, i.e. whether it
	 * is neither trivial nor test code and the test gap analysis is enabled in its
	 * code scope.
	 */
	public boolean isRelevantForTgaTreemap(boolean isTestCode, boolean isTgaEnabledInCodeScope) {
		return isRelevantForTgaTreemap(isTestCode) && isTgaEnabledInCodeScope;
	}
}
