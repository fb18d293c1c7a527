/*
 * An analysis step that turns the repository changes of the scheduling commit into element history
 * entries and writes them, together with a file churn aggregate. execute first loads the change
 * entries behind the change-index delta and stops early if there are none. It then builds the
 * matchers, sorts each change into an edit (written straight into the result list), an addition or
 * a deletion, and lets the matchers turn matched additions into MOVE or COPY entries. The
 * remaining additions and deletions become ADD and DELETE entries. All entries are merged into the
 * history index in one call, which keeps an existing entry over an external-upload entry of the
 * same commit.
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Updates the element history index. */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ElementHistoryUpdater extends ChangeProcessorAnalysisStep {

	// Used for the unexpected change type messages and for matches that point back to the same
	// path.
	private final static Logger LOGGER = LogManager.getLogger();

	/** The history index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	/** The file churn index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileChurnIndex repositoryLogFileChurnIndex;

	// Read at the current revision by the name-based matcher only.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathByNameIndex pathIndex;

	// Clone chunks of the current revision, passed to both the name-based and the clone-based
	// matcher.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathIndexHead;

	// Clone chunks by path at the previous revision, used only by the name-based matcher.
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByPathIndex byPathIndexParent;

	// Clone chunks by hash at the previous revision, used only by the clone-based matcher.
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByHashIndex byHashIndexParent;

	// Resolves the delta keys into change entries and is also handed to the repository-based
	// matcher.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex changeIndex;

	// Keys added, changed or deleted in the change index for this commit; both groups are
	// converted to path-and-revision strings before the lookup.
	@DeltaSource(ProjectRepositoryChangeIndex.class)
	private KeyDelta changeDelta;

	// Matchers run in the order they are added, and each one only sees the additions that earlier
	// matchers left unmatched.
	private final List<IElementHistoryMatcher> matchers = new ArrayList<>();

	@Override
	public void execute() throws StorageException {
		List<RepositoryChangeEntry> changeEntries = getChangeEntries();

		// Nothing changed in this commit, so neither the history index nor the churn index is
		// written.
		if (changeEntries.isEmpty()) {
			return;
		}
		// Added first so that repository-based matches take precedence over name- and clone-based
		// ones.
		matchers.add(new RepositoryBasedElementHistoryMatcher(changeIndex, changeDelta, getSchedulingCommit()));

		// Name and clone based matching is only done for ParentedCommitDescriptors with a first parent
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor) {
			// Name and clone matching compare against the first parent's clone data, so they need
			// a parented commit.
			ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) getSchedulingCommit();
			// Without a first parent there is no previous revision to compare against, so only the
			// repository matcher runs.
			if (parentedCommit.getFirstParentCommit() != null) {
				matchers.add(new NameBasedElementHistoryMatcher(pathIndex, byPathIndexHead, byPathIndexParent,
						parentedCommit));
				matchers.add(new CloneBasedElementHistoryMatcher(byPathIndexHead, byHashIndexParent, parentedCommit));
			}
		}

		// Additions and deletions are held back until matching has run; edits go straight into
		// values.
		Set<RepositoryChangeEntry> addedPaths = new HashSet<>();
		Set<RepositoryChangeEntry> deletedPaths = new HashSet<>();
		PairList<String, ElementHistoryEntry> values = new PairList<>();
		// Has to run before the heuristics, which consume and shrink the two sets filled here.
		extractAddedAndDeletedPaths(addedPaths, deletedPaths, changeEntries, values);
		applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);

		// Add the history entries to the index
		elementHistoryIndex.insertAndMergeHistoryEntries(values);

		// The churn aggregate is built from the same list, so it includes moves and copies found
		// by the matchers.
		repositoryLogFileChurnIndex.setEntry(
				RepositoryLogFileChurn.aggregate(getSchedulingCommit(), values)
		);
	}

	/**
	 * Collects and returns the {@link RepositoryChangeEntry}s for the added, changed and deleted keys in the deltas.
	 */
	private List<RepositoryChangeEntry> getChangeEntries() throws StorageException {
		// Deleted keys are resolved as well, so deletions reach handleChangeEntry like additions
		// and edits.
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		pathAndRevisions.addAll(RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getDeletedKeysAsStrings()));
		return changeIndex.getEntries(pathAndRevisions, false);
	}

	/**
	 * For the elements that have been added, deleted, or edited, go through the change entries and handle them
	 * individually. The last history entry is fetched for all elements with one single query to the history index.
	 * The fetched values may be null.
	 */
	private void extractAddedAndDeletedPaths(Set<RepositoryChangeEntry> addedPaths,
			Set<RepositoryChangeEntry> deletedPaths, List<RepositoryChangeEntry> changeEntries,
			PairList<String, ElementHistoryEntry> values) throws StorageException {
		// One batched lookup; the returned list has the same order as the paths, so index i of
		// lastEntries belongs to changeEntries[i].
		List<UniformPath> changedPaths = CollectionUtils.map(changeEntries, RepositoryChangeEntry::getRepositoryPath);
		List<ElementHistoryEntry> lastEntries = elementHistoryIndex
				.getHistoryEntries(UniformPathCompatibilityUtil.asUniformPathStrings(changedPaths));

		// Computed once per commit, because every entry is checked against the same commit.
		boolean mergeCommit = isMergeCommit(getSchedulingCommit());
		for (int i = 0; i < changeEntries.size(); i++) {
			RepositoryChangeEntry changeEntry = changeEntries.get(i);
			// Null when the path has no history yet.
			ElementHistoryEntry historyEntry = lastEntries.get(i);
			handleChangeEntry(addedPaths, deletedPaths, values, changeEntry, historyEntry, mergeCommit);
		}
	}

	/**
	 * Handles a single change entry: edits are added to the values directly, additions and deletions are collected
	 * in the given sets.
	 */
	private void handleChangeEntry(Set<RepositoryChangeEntry> addedPaths, Set<RepositoryChangeEntry> deletedPaths,
			PairList<String, ElementHistoryEntry> values, RepositoryChangeEntry changeEntry,
			ElementHistoryEntry historyEntry, boolean mergeCommit) {
		UniformPath path = changeEntry.getRepositoryPath();
		// Stays null for unseen paths, so an ADD is not logged while a DELETE or EDIT is logged as
		// an error.
		EElementHistoryChangeType lastChange = null;
		if (historyEntry != null) {
			lastChange = historyEntry.getChangeType();
		}
		switch (changeEntry.getChangeType()) {
		case ADD:
			// Example: on a non-merge commit an ADD whose last change was EDIT logs a warning,
			// whereas one after DELETE, EXTERNAL_ANALYSIS_UPLOAD or no entry logs nothing. Merge
			// commits never log.
			if (!mergeCommit && (EElementHistoryChangeType.ADD == lastChange
					|| EElementHistoryChangeType.EDIT == lastChange
					|| EElementHistoryChangeType.MOVE == lastChange
					|| EElementHistoryChangeType.COPY == lastChange)) {
				logUnexpectedChangeTypeError(Level.WARN, path, historyEntry, changeEntry);
			}
			// The addition is recorded whether or not a warning was logged.
			addedPaths.add(changeEntry);
			break;
		case DELETE:
			// A deletion of a path that is unseen or already deleted is logged at ERROR level but
			// is still recorded.
			if (!mergeCommit && (lastChange == null || lastChange == EElementHistoryChangeType.DELETE)) {
				logUnexpectedChangeTypeError(Level.ERROR, path, historyEntry, changeEntry);
			}
			deletedPaths.add(changeEntry);
			break;
		case EDIT:
			// Edits bypass the matchers and get their history type from the change type's
			// toHistoryChangeType mapping.
			values.add(changeEntry.getRepositoryPath().toStringAsMigrationFrontier(), new ElementHistoryEntry(
					changeEntry.getChangeType().toHistoryChangeType(), getSchedulingCommit(),
					changeEntry.getChangeEntryOrigin()));

			// Same check as for deletions, made after the entry has already been added.
			if (!mergeCommit && (lastChange == null || lastChange == EElementHistoryChangeType.DELETE)) {
				logUnexpectedChangeTypeError(Level.ERROR, path, historyEntry, changeEntry);
			}
			break;
		default:
			// Any other change type aborts the step with an AssertionError.
			throw new AssertionError("RepositoryChangeEntry should not contain " + changeEntry.getChangeType()
					+ " entries!");
		}
	}

	// A commit counts as a merge if it has more than one parent, or a single parent on a different
	// branch. Example: a commit on "feature" whose only parent is on "main" returns true. A commit
	// with no parents, or one that is not parented, returns false.
	private static boolean isMergeCommit(CommitDescriptor commit) {
		if (commit instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommitDescriptor = (ParentedCommitDescriptor) commit;
			if (parentedCommitDescriptor.getParentCommits().size() > 1) {
				return true;
			}
			if (!parentedCommitDescriptor.getParentCommits().isEmpty()) {
				return !commit.getBranchName()
						.equals(parentedCommitDescriptor.getParentCommits().getFirst().getBranchName());
			}
		}
		return false;
	}

	/**
	 * Logs an unexpected change type error.
	 *
	 * @param level
	 *            Log level.
	 * @param path
	 *            Uniform path, in which the change type was unexpected.
	 * @param previousChange
	 *            Last known history entry for this path. May be null if the path was not seen before.
	 * @param currentChange
	 *            The current repository change entry for this path.
	 */
	private static void logUnexpectedChangeTypeError(Level level, UniformPath path,
			ElementHistoryEntry previousChange, RepositoryChangeEntry currentChange) {
		String message;
		// With a known previous entry the message names that change and its commit; otherwise the
		// path is reported as previously unseen.
		if (previousChange != null) {
			message = "Obtained " + currentChange.getChangeType() + " after " + previousChange.getChangeType()
					+ " in commit " + previousChange.getCommit() + " for path ";
		} else {
			message = "Obtained " + currentChange.getChangeType() + " for previously unseen path ";
		}

		// The path and a hint are appended to whichever message was built above.
		LOGGER.log(level, message + path + ". Check for potential overlap of repository connectors");
	}

	// Turns matched additions into MOVE or COPY entries, then writes ADD for every unmatched
	// addition and DELETE for every deletion. Matching only happens for parented commits.
	private void applyHistoryMatchingHeuristics(Set<RepositoryChangeEntry> addedPaths,
			Set<RepositoryChangeEntry> deletedPaths, PairList<String, ElementHistoryEntry> values)
			throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		if (commit instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) commit;
			/**
			 * For each matcher, find out which added paths have a matching origin. If so:
			 *
			 * <ol>
			 * <li>Check whether the origin path was deleted and use {@link EElementHistoryChangeType#MOVE}, otherwise
			 * {@link EElementHistoryChangeType#COPY}</li>
			 * <li>Add an appropriate history entry for the new path</li>
			 * <li>Remove the new path from the addedPaths set</li>
			 * </ol>
			 */
			Set<UniformPath> deletedUniformPaths = CollectionUtils
					.mapToSet(deletedPaths, RepositoryChangeEntry::getRepositoryPath);
			for (IElementHistoryMatcher matcher : matchers) {
				// Each matcher is given the additions still left after the earlier matchers.
				Map<UniformPath, ElementHistoryEntry> result = matcher.match(addedPaths);
				for (Map.Entry<UniformPath, ElementHistoryEntry> entry : result.entrySet()) {
					ElementHistoryEntry originEntry = entry.getValue();
					UniformPath currentPath = entry.getKey();

					UniformPath originPath = UniformPathCompatibilityUtil.convert(originEntry.getOriginPath());

					// A self-match is skipped and the path stays in addedPaths, so a later matcher
					// or the final ADD loop still handles it.
					if (currentPath.equals(originPath)) {
						LOGGER.warn("Element {} was matched to itself! The entry will be ignored.", originEntry);
						continue;
					}

					// Example: if a/X was deleted and b/X added in this commit and b/X matches
					// a/X, the result is MOVE; if a/X still exists, it is COPY.
					boolean isMove = deletedUniformPaths.contains(originPath);

					EElementHistoryChangeType changeType = isMove
							? EElementHistoryChangeType.MOVE : EElementHistoryChangeType.COPY;

					// The origin commit is always the first parent of the scheduling commit,
					// whatever the matcher returned.
					values.add(currentPath.toStringAsMigrationFrontier(),
							new ElementHistoryEntry(originEntry.getOriginPath(),
									parentedCommit.getFirstParentCommit(), parentedCommit,
									changeType, originEntry.getChangeEntryOrigin()));
					// Removing the path keeps later matchers from matching it again and keeps the
					// ADD loop below from writing a second entry for it.
					addedPaths.removeIf(addedEntry -> addedEntry.getRepositoryPath().equals(currentPath));
				}
			}

		}
		// For non-parented commits this loop receives every addition, because no matching ran.
		for (RepositoryChangeEntry added : addedPaths) {
			values.add(added.getRepositoryPath().toStringAsMigrationFrontier(),
					new ElementHistoryEntry(EElementHistoryChangeType.ADD, commit,
							added.getChangeEntryOrigin()));
		}
		// A deleted path that served as a move origin still gets its own DELETE entry, since
		// deletedPaths is never reduced.
		for (RepositoryChangeEntry deleted : deletedPaths) {
			values.add(deleted.getRepositoryPath().toStringAsMigrationFrontier(),
					new ElementHistoryEntry(EElementHistoryChangeType.DELETE, commit,
							deleted.getChangeEntryOrigin()));
		}
	}

}
