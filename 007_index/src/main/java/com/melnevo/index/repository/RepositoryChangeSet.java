package com.melnevo.index.repository;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A set of changes to files in a repository that occurred at once, i.e., files that are part of a commit.
 */
@IndexValueClass
public class RepositoryChangeSet extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Change types that are considered for collapsing two or more change events on the same path within a change set.
	 */
	private static final Set<ERepositoryChangeType> ADD_DELETE_CHANGE_TYPES = EnumSet.of(ERepositoryChangeType.ADD,
			ERepositoryChangeType.DELETE);

	/** The user that committed the changes. */
	private final String author;

	/** The commit message given by the user. */
	private final String message;

	/** Revision name as it is understood by the SCM. */
	private final String revision;

	/** Map from paths to change info instance. */
	private final Map<String, RepositoryChangeInfo> changes = new HashMap<>();

	/** Pattern that defines the paths that should be included in this change set. */
	private final IncludeExcludeAntPatternSupport patternSupport;

	/**
	 * Timestamp of the earliest upload. Origin information of a change whose origin commit is earlier than this
	 * timestamp will not be stored.
	 */
	private final long startTimestamp;

	/**
	 * Constructor that creates the commit descriptor from the given branch name and timestamp.
	 *
	 * @param startDate
	 *            The timestamp of the earliest upload. Origin information of a change whose origin commit is earlier
	 *            than this timestamp will not be stored.
	 */
	public RepositoryChangeSet(String revision, String branchName, long timestamp, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startDate) {
		this(revision, new CommitDescriptor(branchName, timestamp), author, message, patternSupport, startDate);
	}

	/** Constructor. */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		super(commit);
		this.revision = revision;
		this.author = author;
		this.message = message;
		this.patternSupport = patternSupport;
		this.startTimestamp = startTimestamp;
	}

	/**
	 * Returns a copy of this change set without the set of changes.
	 */
	public RepositoryChangeSet cloneWithoutChanges() {
		return new RepositoryChangeSet(revision, getCommit(), author, message, patternSupport, startTimestamp);
	}

	/** Returns all changed paths. */
	public UnmodifiableSet<String> getChangePaths() {
		return CollectionUtils.asUnmodifiable(changes.keySet());
	}

	/** Returns whether this instance contains any changes. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns the change info for the given path. */
	public RepositoryChangeInfo getChangeInfo(String path) {
		return changes.get(path);
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/**
	 * Registers a change for the given path with the given type and optionally information on the origin of the change.
	 */
	public void addChange(String path, ERepositoryChangeType changeType, @Nullable String originPath,
			@Nullable CommitDescriptor originCommit) {
		// Excluded paths are dropped entirely, including any origin information.
		if (!patternSupport.isIncluded(path)) {
			return;
		}

		UniformPath originUniformPath;
		// Origin path and commit are kept or cleared together, so a change never has only one of
		// them.
		if (!isValidOriginInfo(originPath, originCommit)) {
			originUniformPath = null;
			originCommit = null;
		} else {
			originUniformPath = UniformPath.parse(originPath);
		}

		RepositoryChangeInfo existingChange = changes.get(path);
		if (existingChange != null) {
			// ADD then DELETE on one path, in either order, within a set becomes a single EDIT.
			if (isAggregatedEdit(existingChange.getChangeType(), changeType)) {
				changeType = ERepositoryChangeType.EDIT;
			} else if (ADD_DELETE_CHANGE_TYPES.contains(existingChange.getChangeType())) {
				/** 
				 * if existing type is ADD/DELETE, and no new type can be aggregated to edit,
				 * do not add new change
				 */
				return;
			}
		}

		// When the existing type is EDIT, the new change overwrites it, including its origin
		// information.
		changes.put(path, new RepositoryChangeInfo(originUniformPath, originCommit, changeType));
	}

	/**
	 * Determines, if for the given first, second combination an actual EDIT operation implied rather than storing both
	 * “metachanges” (ADD, DELETE) individually.
	 */
	private static boolean isAggregatedEdit(ERepositoryChangeType first, ERepositoryChangeType second) {
		return isAddDeletePair(first, second) || isAddDeletePair(second, first);
	}

	/**
	 * Return true iff the given change types match the pair (ADD, DELETE).
	 */
	private static boolean isAddDeletePair(ERepositoryChangeType first, ERepositoryChangeType second) {
		return first == ERepositoryChangeType.ADD && second == ERepositoryChangeType.DELETE;
	}

	/**
	 * Determines whether the given origin information is valid. The information is invalid if no origin is specified at
	 * all, if the origin path is not included by the pattern support, or if the origin commit is older than the start
	 * timestamp.
	 */
	private boolean isValidOriginInfo(String originPath, CommitDescriptor originCommit) {
		if (originPath != null && originCommit != null) {
			// A commit exactly at the start timestamp still counts as valid origin.
			return patternSupport.isIncluded(originPath) && originCommit.getTimestamp() >= startTimestamp;
		}
		return false;
	}

	/**
	 * Registers a change for the given path with the given type.
	 */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/** Returns the author of this change set. */
	public String getAuthor() {
		return author;
	}

	/** Returns the message to this change set. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "RepositoryChangeSet [author=" + author + ", message=" + message + ", revision=" + revision
				+ ", changes=" + changes + ", patternSupport=" + patternSupport + ", startTimestamp=" + startTimestamp
				+ "]";
	}

	/**
	 * Applies the changes given in {@link RepositoryChangeSet} to the current change set by merging the corresponding
	 * {@link RepositoryChangeInfo}s.
	 */
	public void applyChanges(RepositoryChangeSet changeSet) {
		for (Map.Entry<String, RepositoryChangeInfo> changeEntry : changeSet.changes.entrySet()) {
			// A null from the merge function removes the path from the map, which is how ADD
			// followed by DELETE disappears.
			changes.merge(changeEntry.getKey(), changeEntry.getValue(), RepositoryChangeSet::mergeChangeInfo);
		}
	}

	/*
	 * The table below shows the different merging rules of OLD / NEW ChangeInfos.
	 *
	 *             | ADD      | EDIT   | DELETE
	 *    ---------+----------+--------+------------
	 *          ADD| ADD      | ADD    | remove
	 *         EDIT| EDIT     | EDIT   | DELETE
	 *       DELETE| EDIT     | EDIT   | DELETE
	 *
	 * At the moment we are using the following logic:
	 * - If we merge edit and delete, the file was deleted at the current state.
	 * - If we merge add and edit, the file should still be added in the current state, even if an edit has happened in
	 *   the output commit the jobs run for.
	 * - If we merge add and delete, we ignore the file within other repository change actions.
	 * - If we merge delete and add, we consider it to be edited.
	 */
	private static RepositoryChangeInfo mergeChangeInfo(RepositoryChangeInfo oldInfo, RepositoryChangeInfo newInfo) {
		return switch (oldInfo.getChangeType()) {
			case ADD -> mergeChangeInfoAfterAdd(newInfo);
			// Merged results never carry origin information, since it cannot describe the combined
			// change.
			case EDIT, DELETE ->
					new RepositoryChangeInfo(null, null, mergeChangeInfoAfterEditOrDelete(newInfo));
		};
	}

	/** Merges a change info from an add and another action and returns the resulting {@link RepositoryChangeInfo}. */
	private static @Nullable RepositoryChangeInfo mergeChangeInfoAfterAdd(RepositoryChangeInfo newInfo) {
		return switch (newInfo.getChangeType()) {
			// A file added in the range stays an addition even if edited or re-added afterwards.
			case ADD, EDIT -> new RepositoryChangeInfo(null, null, ERepositoryChangeType.ADD);
			case DELETE -> null;
		};
	}

	/**
	 * Merges a change info from an edit or delete with another action and returns the resulting
	 * {@link ERepositoryChangeType}.
	 */
	private static ERepositoryChangeType mergeChangeInfoAfterEditOrDelete(RepositoryChangeInfo newInfo) {
		return switch (newInfo.getChangeType()) {
			case ADD, EDIT -> ERepositoryChangeType.EDIT;
			case DELETE -> ERepositoryChangeType.DELETE;
		};
	}
}
