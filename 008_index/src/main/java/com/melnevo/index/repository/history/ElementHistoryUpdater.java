/*
 * Turns one commit's repository changes into element history entries and a file churn record.
 * execute reads the change entries named by the change delta and sorts them: EDITs are written
 * straight into a shared values list, while ADDs and DELETEs go into separate sets. Matchers then
 * try to pair added paths with origins, producing MOVE or COPY entries. Remaining adds and all
 * deletes become ADD and DELETE entries. The values list is merged into the history index, and the
 * churn aggregate is built from those same values.
 */
package com.melnevo.index.repository.history;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.CloneChunkByPathIndex;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import com.melnevo.index.repository.RepositoryLogFileChurnIndex;
import com.melnevo.index.repository.history.match.CloneBasedElementHistoryMatcher;
import com.melnevo.index.repository.history.match.IElementHistoryMatcher;
import com.melnevo.index.repository.history.match.NameBasedElementHistoryMatcher;
import com.melnevo.index.repository.history.match.RepositoryBasedElementHistoryMatcher;
import com.melnevo.index.repository.history.match.name.PathByNameIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Updates the element history based on the repository changes. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ElementHistoryUpdater extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Current revision's history; read for each changed path's last entry before anything is
	 * written, then written once at the end of execute.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileChurnIndex repositoryLogFileChurnIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathByNameIndex pathIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathIndexHead;

	/**
	 * Parent revision's history; only consulted for EDITs of paths the current history does not
	 * know, and never for merge commits.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ElementHistoryIndex previousElementHistoryIndex;

	/**
	 * Both parent-revision clone indexes are used only by the name and clone matchers, which are
	 * created only for non-start commits.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByPathIndex byPathIndexParent;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByHashIndex byHashIndexParent;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex changeIndex;

	/**
	 * Both the added-or-changed and the deleted keys of this delta are turned into change entries.
	 */
	@DeltaSource(ProjectRepositoryChangeIndex.class)
	private KeyDelta changeDelta;

	/** Contains all {@link IElementHistoryMatcher}s to be applied subsequently to the given changes */
	private final List<IElementHistoryMatcher> matchers = new ArrayList<>();

	@Override
	public void execute() throws StorageException {
		List<RepositoryChangeEntry> changeEntries = getChangeEntries();
		// With no changes, no matchers are created and neither index is written.
		if (changeEntries.isEmpty()) {
			return;
		}

		// Matcher order matters: each matcher only sees the added paths that earlier matchers left
		// unmatched, so repository-based matches take precedence.
		matchers.add(new RepositoryBasedElementHistoryMatcher(changeIndex, changeDelta, getSchedulingCommit()));

		ParentedCommitDescriptor schedulingCommit = getParentedSchedulingCommit();
		// A start commit has no parent revision to compare against, so only the repository matcher
		// runs.
		if (!schedulingCommit.isStartCommit()) {
			// Name and clone based matching compare against the parent revision
			matchers.add(new NameBasedElementHistoryMatcher(pathIndex, byPathIndexHead, byPathIndexParent,
					schedulingCommit));
			matchers.add(new CloneBasedElementHistoryMatcher(byPathIndexHead, byHashIndexParent, schedulingCommit));
		}

		Set<RepositoryChangeEntry> addedPaths = new HashSet<>();
		Set<RepositoryChangeEntry> deletedPaths = new HashSet<>();
		// Accumulates path-string and entry pairs from every phase; nothing is written until both
		// phases finish.
		PairList<String, ElementHistoryEntry> values = new PairList<>();

		extractAddedAndDeletedPaths(addedPaths, deletedPaths, changeEntries, values);
		applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);

		// The churn record is aggregated from the same values that were merged into the history.
		elementHistoryIndex.insertAndMergeHistoryEntries(values);
		repositoryLogFileChurnIndex.setEntry(RepositoryLogFileChurn.aggregate(getSchedulingCommit(), values));
	}

	/** Returns the {@link List} of all {@link RepositoryChangeEntry}s of the given change delta. */
	private List<RepositoryChangeEntry> getChangeEntries() throws StorageException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		pathAndRevisions
				.addAll(RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changeDelta.getDeletedKeysAsStrings()));
		return changeIndex.getEntries(pathAndRevisions, false);
	}

	/**
	 * Sorts the change entries into the added- and deletedPaths sets and writes the entries for edited paths to the
	 * given values.
	 */
	private void extractAddedAndDeletedPaths(Set<RepositoryChangeEntry> addedPaths, Set<RepositoryChangeEntry> deletedPaths,
											 List<RepositoryChangeEntry> changeEntries, PairList<String, ElementHistoryEntry> values)
			throws StorageException {
		List<UniformPath> changedPaths = CollectionUtils.map(changeEntries, RepositoryChangeEntry::getRepositoryPath);

		Map<UniformPath, ElementHistoryEntry> lastEntries = elementHistoryIndex
				.getHistoryEntriesByUniformPaths(changedPaths);

		// Computed once and passed down, so unexpected-history logging and the parent lookup are
		// both skipped for merge-like commits.
		boolean mergeCommit = isMergeCommit(getParentedSchedulingCommit());
		Map<UniformPath, ElementHistoryEntry> previousEntries =
				lookupPreviousEntriesForUnseenEdits(changeEntries, lastEntries, mergeCommit);

		// lastEntries reflects the history before this commit, since this commit's entries are
		// inserted only at the end of execute.
		for (RepositoryChangeEntry changeEntry : changeEntries) {
			UniformPath path = changeEntry.getRepositoryPath();
			handleChangeEntry(addedPaths, deletedPaths, values, changeEntry, lastEntries.get(path),
					previousEntries.get(path), mergeCommit);
		}
	}

	/**
	 * For EDITs whose path is unknown at the current revision, looks up the history entries in the parent revision's
	 * history index. Returns an empty map for merge commits.
	 */
	private Map<UniformPath, ElementHistoryEntry> lookupPreviousEntriesForUnseenEdits(List<RepositoryChangeEntry> changeEntries,
																					  Map<UniformPath, ElementHistoryEntry> lastEntries,
																					  boolean mergeCommit) throws StorageException {
		// For merge commits the result would never be read, because isUnexpectedEditHistory is
		// only called for non-merge commits.
		if (mergeCommit) {
			return Map.of();
		}
		// Only EDIT entries with no current history entry are looked up; ADD and DELETE never need
		// the parent history.
		List<UniformPath> pathsToLookUp = CollectionUtils.filterAndMap(changeEntries,
				entry -> entry.getChangeType() == ERepositoryChangeType.EDIT
						&& lastEntries.get(entry.getRepositoryPath()) == null, RepositoryChangeEntry::getRepositoryPath);
		if (pathsToLookUp.isEmpty()) {
			return Map.of();
		}
		return previousElementHistoryIndex.getHistoryEntriesByUniformPaths(pathsToLookUp);
	}

	/** Processes a single {@link RepositoryChangeEntry}, classifying it into the appropriate bucket. */
	private void handleChangeEntry(Set<RepositoryChangeEntry> addedPaths, Set<RepositoryChangeEntry> deletedPaths,
								   PairList<String, ElementHistoryEntry> values, RepositoryChangeEntry changeEntry,
								   @Nullable ElementHistoryEntry historyEntry, @Nullable ElementHistoryEntry previousEntry,
								   boolean mergeCommit) {
		UniformPath path = changeEntry.getRepositoryPath();
		// Stays null when the current history has no entry for this path.
		EElementHistoryChangeType lastChange = null;
		if (historyEntry != null) {
			lastChange = historyEntry.getChangeType();
		}
		switch (changeEntry.getChangeType()) {
			case ADD:
				// Re-adding a path whose last change left it present only warns; an ADD after a
				// DELETE or for an unseen path is normal. Either way the entry joins addedPaths
				// for matching.
				if (!mergeCommit && (EElementHistoryChangeType.ADD == lastChange
						|| EElementHistoryChangeType.EDIT == lastChange || EElementHistoryChangeType.MOVE == lastChange
						|| EElementHistoryChangeType.COPY == lastChange)) {
					// Path already known and not deleted
					logUnexpectedChangeTypeError(Level.WARN, path, historyEntry, changeEntry);
				}
				addedPaths.add(changeEntry);
				break;
			case DELETE:
				// A DELETE with no history, or after a DELETE, is logged at ERROR, but the delete
				// is still recorded.
				if (!mergeCommit && (lastChange == null || lastChange == EElementHistoryChangeType.DELETE)) {
					// Path not seen before for a remove or already removed
					logUnexpectedChangeTypeError(Level.ERROR, path, historyEntry, changeEntry);
				}
				deletedPaths.add(changeEntry);
				break;
			case EDIT:
				// EDITs bypass matching entirely and are written straight away with the scheduling
				// commit.
				values.add(changeEntry.getRepositoryPath().toStringAsMigrationFrontier(),
						new ElementHistoryEntry(changeEntry.getChangeType().toHistoryChangeType(), getSchedulingCommit(),
								changeEntry.getChangeEntryOrigin()));
				if (!mergeCommit && isUnexpectedEditHistory(lastChange, previousEntry)) {
					logUnexpectedChangeTypeError(Level.ERROR, path, historyEntry, changeEntry);
				}
				break;
			default:
				// Only ADD, DELETE and EDIT are expected from the change index; any other type
				// fails hard.
				throw new AssertionError(
						"RepositoryChangeEntry should not contain " + changeEntry.getChangeType() + " entries!");
		}
	}

	@VisibleForTesting
	static boolean isUnexpectedEditHistory(@Nullable EElementHistoryChangeType lastChange,
										   @Nullable ElementHistoryEntry previousEntry) {
		// Cases: DELETE then EDIT gives true; no current entry and no parent entry gives false,
		// since the path is new; no current entry but a parent entry gives true; ADD, EDIT, MOVE
		// or COPY gives false.
		if (lastChange == EElementHistoryChangeType.DELETE) {
			return true;
		}
		if (lastChange == null) {
			// Unseen in the current revision's history: unexpected only if the parent revision's history knows the
			// path.
			return previousEntry != null;
		}
		return false;
	}

	/**
	 * A commit counts as a merge when it is flagged as one, or when its first parent lies on
	 * another branch, so the first commit on a new branch is also treated this way. A commit
	 * without parents is not.
	 */
	private static boolean isMergeCommit(ParentedCommitDescriptor commit) {
		if (commit.isMergeCommit()) {
			return true;
		}
		if (!commit.getParentCommits().isEmpty()) {
			return !commit.getCommit().isOnSameBranchAs(commit.getParentCommits().getFirst());
		}
		return false;
	}

	private static void logUnexpectedChangeTypeError(Level level, UniformPath path, ElementHistoryEntry previousChange,
													 RepositoryChangeEntry currentChange) {
		String message;
		// The history entry passed in can be null when the path has no history, which selects the
		// unseen-path message.
		if (previousChange != null) {
			message = "Obtained " + currentChange.getChangeType() + " after " + previousChange.getChangeType()
					+ " in commit " + previousChange.getCommit() + " for path ";
		} else {
			message = "Obtained " + currentChange.getChangeType() + " for previously unseen path ";
		}
		// The level comes from the caller: WARN for an unexpected re-add, ERROR for unexpected
		// deletes and edits.
		LOGGER.log(level, message + path + ". Check for potential overlap of repository connectors");
	}

	/**
	 * Tries to match added elements with matchers. Remaining added elements are set to
	 * {@link EElementHistoryChangeType#ADD}, remaining deleted elements are set to
	 * {@link EElementHistoryChangeType#DELETE} and written to the given value pairlist. Matched elements are set to
	 * either {@link EElementHistoryChangeType#MOVE} or {@link EElementHistoryChangeType#COPY} depending on whether the
	 * origin path was deleted.
	 */
	private void applyHistoryMatchingHeuristics(Set<RepositoryChangeEntry> addedPaths,
												Set<RepositoryChangeEntry> deletedPaths, PairList<String, ElementHistoryEntry> values)
			throws StorageException {
		ParentedCommitDescriptor parentedCommit = getParentedSchedulingCommit();

		// Origin paths are checked against this set to tell moves from copies.
		Set<UniformPath> deletedUniformPaths = CollectionUtils.mapToSet(deletedPaths,
				RepositoryChangeEntry::getRepositoryPath);
		for (IElementHistoryMatcher matcher : matchers) {
			// addedPaths shrinks as matches are found, so a later matcher cannot re-match a path
			// an earlier matcher already handled.
			Map<UniformPath, ElementHistoryEntry> result = matcher.match(addedPaths);
			for (Map.Entry<UniformPath, ElementHistoryEntry> entry : result.entrySet()) {
				ElementHistoryEntry originEntry = entry.getValue();

				UniformPath currentPath = entry.getKey();
				// The origin path is converted to a UniformPath so it can be compared with the
				// current path and the deleted set.
				UniformPath originPath = UniformPathCompatibilityUtil.convert(originEntry.getOriginPath());
				if (currentPath.equals(originPath)) {
					// A path matched to itself is skipped
					LOGGER.warn("Element {} was matched to itself! The entry will be ignored.", originEntry);
					continue;
				}

				// Example: if a.java is deleted and b.java is added and matched to origin a.java,
				// the result is MOVE. If a.java still exists, it is COPY.
				boolean isMove = deletedUniformPaths.contains(originPath);
				EElementHistoryChangeType changeType = isMove ? EElementHistoryChangeType.MOVE :
						EElementHistoryChangeType.COPY;

				// Matched entries record the origin path and the first parent commit alongside the
				// current commit.
				values.add(currentPath.toStringAsMigrationFrontier(),
						new ElementHistoryEntry(originEntry.getOriginPath(), parentedCommit.getFirstParentCommit(),
								parentedCommit.getCommit(), changeType, originEntry.getChangeEntryOrigin()));

				// Removes every added entry with this path, so neither later matchers nor the ADD
				// loop below emit it again.
				addedPaths.removeIf(addedEntry -> addedEntry.getRepositoryPath().equals(currentPath));
			}
		}

		// Whatever no matcher claimed is recorded as a plain ADD.
		for (RepositoryChangeEntry added : addedPaths) {
			values.add(added.getRepositoryPath().toStringAsMigrationFrontier(),
					new ElementHistoryEntry(EElementHistoryChangeType.ADD, parentedCommit.getCommit(),
							added.getChangeEntryOrigin()));
		}
		// Every deleted path gets a DELETE entry, including origins of moves, because deletedPaths
		// is never shrunk.
		for (RepositoryChangeEntry deleted : deletedPaths) {
			values.add(deleted.getRepositoryPath().toStringAsMigrationFrontier(),
					new ElementHistoryEntry(EElementHistoryChangeType.DELETE, parentedCommit.getCommit(),
							deleted.getChangeEntryOrigin()));
		}
	}

}
