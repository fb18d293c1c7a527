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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Information about a method.
 */
@IndexValueClass
public class MethodInfo implements Serializable {

	/** Generated serial version id. */
	private static final long serialVersionUID = 1L;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit from which this info was last updated. */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The method name. */
	private final String methodName;

	/** The creation timestamp. */
	private final long creationTimestamp;

	/** The last change timestamp. */
	private final long lastChangedTimestamp;

	/** The hash of the method. */
	private final String hash;

	/** Cross-annotation keys of this method. */
	private Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys;

	/** Whether the method is considered to be trivial. */
	private final boolean isTrivial;

	/** The line-based region of the method. */
	private final LineBasedRegion lineBasedRegion;

	/**
	 * This list contains the predecessor commits of this method. Each commit is paired with the key of the method at
	 * that commit. This key may be <code>null</code>.
	 * <p>
	 * A dummy commit with timestamp 0 on a branch marks that there is no real predecessor on that branch.
	 */
	private PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/**
	 * This list contains the indices into the {@link #predecessorCommitsWithKeys} list of the predecessors to which
	 * this method is semantically equivalent.
	 *
	 * The first value of each pair is the index of the predecessor commit key, and the second value is the last change
	 * timestamp at that predecessor commit.
	 */
	private PairList<Integer, Long> semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;

	/**
	 * Constructor.
	 */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp,
					  String hash, CommitDescriptor lastInfoUpdateCommit,
					  PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
					  Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys, boolean isTrivial,
					  PairList<Integer, Long> semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp,
					  LineBasedRegion lineBasedRegion) {
		// The lists and sets are stored without copying. Callers that change them later also
		// change this info.
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.hash = hash;
		this.predecessorCommitsWithKeys = predecessorCommitsWithKeys;
		this.crossAnnotationKeys = crossAnnotationKeys;
		this.isTrivial = isTrivial;
		this.semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp = semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;
		this.lineBasedRegion = lineBasedRegion;
	}

	/**
	 * Constructor. Only for tests
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp,
					  String hash, CommitDescriptor lastInfoUpdateCommit,
					  PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
					  Set<ExecutedMethodIndex.ExecutedMethodAccessKey> crossAnnotationKeys, LineBasedRegion lineBasedRegion) {
		this(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				predecessorCommitsWithKeys, crossAnnotationKeys, false, new PairList<>(), lineBasedRegion);
	}

	/**
	 * Constructor. Only for tests
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, LineBasedRegion lineBasedRegion) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), "", creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), false, new PairList<>(), lineBasedRegion);
	}

	/**
	 * Constructor. Only for tests
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp,
					  CommitDescriptor lastInfoUpdateCommit, String predecessorKey, CommitDescriptor predecessor,
					  LineBasedRegion lineBasedRegion) {
		this(methodName, creationTimestamp, lastChangeTimestamp, "", lastInfoUpdateCommit, zip(predecessorKey, predecessor), CollectionUtils.emptySet(), false, new PairList<>(), lineBasedRegion);
	}

	/**
	 * Constructor. Only for tests
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp,
					  CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommitsWithKeys,
					  PairList<Integer, Long> semanticallyEquivalentPredecessorsWithLastChangeTimestamp, LineBasedRegion lineBasedRegion) {
		this(methodName, creationTimestamp, lastChangeTimestamp, "", lastInfoUpdateCommit, predecessorCommitsWithKeys, CollectionUtils.emptySet(), false, semanticallyEquivalentPredecessorsWithLastChangeTimestamp, lineBasedRegion);
	}

	/**
	 * Constructor. Only for tests
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, boolean isTrivial, LineBasedRegion lineBasedRegion) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), "", creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), isTrivial, new PairList<>(), lineBasedRegion);
	}

	/**
	 * Constructor. Only for tests
	 */
	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit, String hash, LineBasedRegion lineBasedRegion) {
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), hash, creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet(), false, new PairList<>(), lineBasedRegion);
	}

	/**
	 * The dummy has timestamp 0, so hasNoPredecessorOnCurrentBranch treats test methods built with
	 * this list as added.
	 */
	private static PairList<CommitDescriptor, String> createPredecessorListWithOnlyOneDummyOnDummyBranch() {
		PairList<CommitDescriptor, String> predecessorCommitsWithKeys = new PairList<>();
		addDummyPredecessor("dummy-branch-for-testing", predecessorCommitsWithKeys);
		return predecessorCommitsWithKeys;
	}

	/** Creates a predecessor list with the single given predecessor, or an empty list if the key is null. */
	private static PairList<CommitDescriptor, String> zip(String predecessorKey, CommitDescriptor predecessor) {
		if (predecessorKey == null) {
			return new PairList<>();
		}
		// A single-entry map yields a list with exactly one (commit, key) pair.
		return new PairList<>(Collections.singletonMap(predecessor, predecessorKey));
	}

	/** Returns only the commits from the predecessor commits with keys. */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return getPredecessorCommitsWithKeys().getFirstList();
	}

	/** Returns only the keys from the predecessor commits with keys. */
	public List<String> extractPredecessorKeys() {
		return getPredecessorCommitsWithKeys().getSecondList();
	}

	/** Finds the non-dummy predecessor in the given branch (or <code>null</code> if not found). */
	public @Nullable Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		// Returns the first matching entry in list order. Dummy entries are skipped even when they
		// are on the requested branch.
		return getPredecessorCommitsWithKeys().stream().filter(predecessor -> predecessor.getFirst().isOnBranch(branchName) && !isDummyCommit(predecessor.getFirst())).findFirst().orElse(null);
	}

	/** Adds a dummy predecessor on the given branch. */
	public static void addDummyPredecessor(String branchName, PairList<CommitDescriptor, String> predecessorList) {
		// The key is null because a dummy has no method location. It is written as "" when
		// serialized and read back as null.
		predecessorList.add(new CommitDescriptor(branchName, 0), null);
	}

	/**
	 * Whether the given {@link CommitDescriptor} is the dummy commit, i.e. has timestamp 0.
	 */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		// Any commit with timestamp 0 counts as a dummy, whatever its branch is.
		return commit.getTimestamp() == 0;
	}

	/** Whether the method has no predecessor commit on the current branch, i.e. it was added here. */
	public boolean hasNoPredecessorOnCurrentBranch() {
		if (predecessorCommitsWithKeys.isEmpty()) {
			// should not happen as at least one predecessor (the dummy) is expected
			LOGGER.error("The method " + methodName + " has no predecessors, but should at least have a dummy predecessor.");
			return true;
		}
		// Only entry 0 is checked, so the predecessor for the current branch has to come first in
		// the list.
		return isDummyCommit(predecessorCommitsWithKeys.getFirst(0));
	}

	/** Returns the hash of the method. */
	public String getHash() {
		return hash;
	}

	/** Whether the method is "trivial". */
	public boolean isTrivial() {
		return isTrivial;
	}

	/** Returns the method name. */
	public String getMethodName() {
		return methodName;
	}

	/** The timestamp of the commit from which this method was (implicitly) created. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * The timestamp of the commit from which the method was last changed.
	 */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	public Set<ExecutedMethodIndex.ExecutedMethodAccessKey> getCrossAnnotationKeys() {
		return crossAnnotationKeys;
	}

	/**
	 * Returns the predecessor commits with keys.
	 *
	 * @see #predecessorCommitsWithKeys
	 */
	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return predecessorCommitsWithKeys;
	}

	public LineBasedRegion getLineBasedRegion() {
		return lineBasedRegion;
	}

	@Override
	public String toString() {
		return "MethodInfo [methodName=" + methodName + ", creationTimestamp=" + creationTimestamp + ", lastChangedTimestamp=" + lastChangedTimestamp + ", hash=" + hash + ", lastInfoUpdateCommit=" + lastInfoUpdateCommit
				+ ", predecessorCommits=" + getPredecessorCommitsWithKeys() + ", crossAnnotationKeys=" + crossAnnotationKeys + ", lineBasedRegion=" + lineBasedRegion + "]";
	}

	@Override
	public int hashCode() {
		// isTrivial and the semantic-equivalence list are left out, so infos that differ only in
		// these are equal and hash the same.
		return Objects.hash(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				getPredecessorCommitsWithKeys(), crossAnnotationKeys, lineBasedRegion);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodInfo) {
			MethodInfo other = (MethodInfo) obj;
			return Objects.equals(methodName, other.methodName)
					&& Objects.equals(creationTimestamp, other.creationTimestamp)
					&& Objects.equals(lastChangedTimestamp, other.lastChangedTimestamp)
					&& Objects.equals(hash, other.hash)
					&& Objects.equals(lastInfoUpdateCommit, other.lastInfoUpdateCommit)
					&& Objects.equals(getPredecessorCommitsWithKeys(), other.getPredecessorCommitsWithKeys())
					&& Objects.equals(crossAnnotationKeys, other.crossAnnotationKeys)
					&& Objects.equals(lineBasedRegion, other.lineBasedRegion);
		}
		return false;
	}

	/**
	 * Serializes all fields that can be stored without storing the cross annotation key to the output stream.
	 */
	/* package */ void serializeWithoutCrossAnnotationsTo(DataOutputStream dataStream) throws IOException {
		// The order of the writes must match the order of the reads in
		// deserializeWithoutCrossAnnotationsFrom. Changing either side breaks data that is already
		// stored.
		dataStream.writeLong(creationTimestamp);
		dataStream.writeLong(lastChangedTimestamp);
		dataStream.writeUTF(lastInfoUpdateCommit.getBranchName());
		dataStream.writeLong(lastInfoUpdateCommit.getTimestamp());
		dataStream.writeUTF(hash);
		dataStream.writeUTF(methodName);
		dataStream.writeBoolean(isTrivial);
		dataStream.writeInt(lineBasedRegion.getStart());
		dataStream.writeInt(lineBasedRegion.getEnd());
	}

	/**
	 * Serializes the cross annotation information stored in this object to the output stream.
	 *
	 * @see #readCrossAnnotationInfo(DataInputStream)
	 */
	/* package */ void serializeCrossAnnotationInfo(DataOutputStream outputStream) throws IOException {
		// Each entry is written as key, branch, timestamp. A null key is written as "", so a real
		// empty key cannot be told apart from null after reading it back.
		outputStream.writeInt(predecessorCommitsWithKeys.size());
		for (Pair<CommitDescriptor, String> keyWithUpdateCommit : predecessorCommitsWithKeys) {
			outputStream.writeUTF(StringUtils.emptyIfNull(keyWithUpdateCommit.getSecond()));
			outputStream.writeUTF(keyWithUpdateCommit.getFirst().getBranchName());
			outputStream.writeLong(keyWithUpdateCommit.getFirst().getTimestamp());
		}

		outputStream.writeInt(crossAnnotationKeys.size());
		for (ExecutedMethodIndex.ExecutedMethodAccessKey key : crossAnnotationKeys) {
			outputStream.writeUTF(key.toMethodEntryKey());
		}

		// Entries are written as an int index and a long timestamp. The indices point into the
		// predecessor list, so that list's order must be kept as it is.
		outputStream.writeInt(semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.size());
		for (Pair<Integer, Long> indexAndTimestamp : semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp) {
			outputStream.writeInt(indexAndTimestamp.getFirst());
			outputStream.writeLong(indexAndTimestamp.getSecond());
		}
	}

	/** Deserializes the cross annotation information previously stored to the stream and saves it in the object. */
	/* package */ void readCrossAnnotationInfo(DataInputStream dataInputStream) throws IOException {
		int predecessorCommitsWithKeysSize = dataInputStream.readInt();
		predecessorCommitsWithKeys = new PairList<>(predecessorCommitsWithKeysSize);
		for (int i = 0; i < predecessorCommitsWithKeysSize; i++) {
			// The key is read before the commit because it was written first, followed by branch
			// and timestamp.
			String key = StringUtils.nullIfEmpty(dataInputStream.readUTF());
			predecessorCommitsWithKeys.add(new CommitDescriptor(dataInputStream.readUTF(), dataInputStream.readLong()), key);
		}

		int crossAnnotationKeysSize = dataInputStream.readInt();
		// The set is sized up front from the count that was written, so it does not need to grow
		// while reading.
		crossAnnotationKeys = HashSet.newHashSet(crossAnnotationKeysSize);
		for (int i = 0; i < crossAnnotationKeysSize; i++) {
			crossAnnotationKeys.add(ExecutedMethodIndex.ExecutedMethodAccessKey.fromMethodEntryKey(dataInputStream.readUTF()));
		}

		int semanticallyEquivalentPredecessorIndicesWithLastChangeTimestampSize = dataInputStream.readInt();
		semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp = new PairList<>(semanticallyEquivalentPredecessorIndicesWithLastChangeTimestampSize);
		for (int i = 0; i < semanticallyEquivalentPredecessorIndicesWithLastChangeTimestampSize; i++) {
			Integer index = dataInputStream.readInt();
			Long timestamp = dataInputStream.readLong();
			semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.add(index, timestamp);
		}
	}

	/** Deserializes MethodInfo without cross-annotation keys from the provided stream. */
	/* package */ static MethodInfo deserializeWithoutCrossAnnotationsFrom(DataInputStream dataStream) throws IOException {
		long creationTimestamp = dataStream.readLong();
		long lastChangedTimestamp = dataStream.readLong();
		String lastInfoUpdatePredecessorBranch = dataStream.readUTF();
		long lastInfoUpdatePredecessorCommitTimestamp = dataStream.readLong();
		CommitDescriptor lastInfoUpdateCommit = new CommitDescriptor(lastInfoUpdatePredecessorBranch, lastInfoUpdatePredecessorCommitTimestamp);
		String hash = dataStream.readUTF();
		String methodName = dataStream.readUTF();
		boolean isTrivial = dataStream.readBoolean();
		LineBasedRegion lineBasedRegion = new LineBasedRegion(dataStream.readInt(), dataStream.readInt());
		// The predecessor list, the cross annotation keys and the equivalence list stay null until
		// readCrossAnnotationInfo runs. Until then, calls such as hasNoPredecessorOnCurrentBranch
		// or hashCode would fail or give wrong results.
		return new MethodInfo(methodName, creationTimestamp, lastChangedTimestamp,
				hash, lastInfoUpdateCommit, null, null, isTrivial, null, lineBasedRegion);
	}

	/**
	 * Calculates the direct predecessors of the method, skipping dummy predecessor commits.
	 */
	public @NonNull List<AssociatedMethodInfo> calculatePredecessors(ProjectStorageSystem storageSystem) throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		// This covers infos that were read without their cross annotation data.
		if (predecessorCommitsWithKeys == null) {
			return result;
		}
		for (Pair<CommitDescriptor, String> commitWithKey : predecessorCommitsWithKeys) {
			CommitDescriptor predecessorCommit = commitWithKey.getFirst();
			String key = commitWithKey.getSecond();
			if (isDummyCommit(predecessorCommit)) {
				continue;
			}

			// Each predecessor is looked up in the index as it was at that predecessor's own
			// branch and timestamp.
			MethodInfoIndex predecessorMethodInfoIndex = storageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(predecessorCommit.getBranchName(), predecessorCommit.getTimestamp()));

			// Only dummy entries have null keys, and those were skipped above. So a real entry is
			// expected to always carry a key that can be parsed.
			MethodLocation predecessorLocation = MethodLocation.fromIndexKey(key);
			MethodInfo predecessorMethodInfo = predecessorMethodInfoIndex.getMethodInfoWithCrossAnnotationInfo(
					predecessorLocation.getUniformPath(),
					predecessorLocation.getRegion()
			);
			// A missing predecessor breaks the index invariant, so the assertion fails instead of
			// skipping the entry.
			CCSMAssert.isNotNull(predecessorMethodInfo,
					"Incorrect predecessor info for method " + this + " at " + lastInfoUpdateCommit + ": " +
							"Predecessor " + key + " at " + predecessorCommit + " not found in index");
			result.add(new AssociatedMethodInfo(predecessorLocation.getUniformPath(), predecessorLocation.getRegion(), predecessorMethodInfo));
		}
		return result;
	}

	/**
	 * True if the method was added or last changed in the commit from which this info was last updated.
	 */
	public boolean hadARealChangeSinceItsPredecessor() {
		// A method that only moved or had its info refreshed keeps an older change timestamp, so
		// this returns false for it.
		return isAddedMethod() || lastChangedTimestamp == getLastInfoUpdateCommit().getTimestamp();
	}

	/** True if this method is the result of a merge conflict resolution and is not equal to any of the conflicting methods. */
	public boolean isMergeConflictResolution() {
		// A merge result with no equivalent predecessor was changed during conflict resolution.
		// For example, two predecessors and an empty index list means true.
		return isFromMergeCommit() && semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.isEmpty();
	}

	/** True if this method originates from a merge commit. */
	private boolean isFromMergeCommit() {
		// More than one predecessor entry means a merge. This count also includes dummy entries.
		return predecessorCommitsWithKeys.size() > 1;
	}

	public boolean isAddedMethod() {
		// A method counts as added when it was created in the same commit that last updated its
		// info.
		return creationTimestamp == lastInfoUpdateCommit.getTimestamp();
	}

	public PairList<Integer, Long> getSemanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp() {
		return semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp;
	}

	/**
	 * @param commit is a commit in the set of predecessor commits of this methodInfo
	 * @return the last change timestamp of the predecessor commit of this methodInfo if found, otherwise -1
	 */
	public long getLastChangeTimestampForPredecessorCommit(CommitDescriptor commit) {
		// Equality of the commit is checked on both branch and timestamp. On a missing entry this
		// logs and returns -1 rather than throwing.
		Optional<Integer> index = predecessorCommitsWithKeys.indexOfFirst(commit);
		if (index.isEmpty()) {
			LOGGER.error("The specified commit is not part of the method's predecessors " + commit.toString());
			return -1;
		}
		// The lookup goes from predecessor position to equivalence entry. For example, commit at
		// position 1 and entries [(1, 500)] give 500.
		Optional<Integer> indexInSemanticallyEquivalentPredecessors = semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.indexOfFirst(index.get());
		if (indexInSemanticallyEquivalentPredecessors.isEmpty()) {
			LOGGER.error("Could not find the last change timestamp for the given commit: " + commit.toString());
			return -1;
		}
		return semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.getSecond(indexInSemanticallyEquivalentPredecessors.get());
	}

	/**
	 * @param index is the index of a predecessor commit within the {@link #predecessorCommitsWithKeys} list
	 * @return the found predecessor commit, optional empty if predecessor commit is not semantically equivalent
	 */
	public Optional<CommitDescriptor> getSemanticallyEquivalentPredecessorCommitForBranchIndex(int index) {
		// If the index is listed as equivalent, it is trusted to be within the predecessor list.
		// An out-of-range index there would throw.
		if (semanticallyEquivalentPredecessorIndicesWithLastChangeTimestamp.getFirstList().contains(index)) {
			return Optional.of(predecessorCommitsWithKeys.getFirst(index));
		}
		return Optional.empty();
	}

	/**
	 * @param isTestCode indicates if this method is test code or production code.
	 * @param isTgaEnabledInCodeScope indicates if test gap analysis is enabled for the analyzed code scope.
	 * @return true, if the method state should be considered for the test gap treemap.
	 */
	public boolean isRelevantForTgaTreemap(boolean isTestCode, boolean isTgaEnabledInCodeScope) {
		return !isTrivial && !isTestCode && isTgaEnabledInCodeScope;
	}
}
