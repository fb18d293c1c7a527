package com.melnevo.index.repository;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Index keeping track of the commits that are the association anchor for
 * specific Tasks.
 */
@Index(name = RepositoryCommitTaskMappingIndex.INDEX_NAME, options = {EStorageOption.NO_ROLLBACK}, valueClasses = {
		String.class})
public class RepositoryCommitTaskMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** The unique name of the index. */
	public static final String INDEX_NAME = "repository-commit-by-task";

	/** Constructor. */
	public RepositoryCommitTaskMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a list of commits for the passed task.
	 */
	public List<CommitDescriptor> getCommitsForTask(String task) throws StorageException {
		// A missing entry yields an empty list instead of null, so callers need no null check.
		return Optional.ofNullable(getCommitsForId(task)).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Returns a list of tasks for the passed commit.
	 */
	public List<String> getTasksForCommit(CommitDescriptor commit) throws StorageException {
		// Same null-to-empty rule as for tasks: a commit with no tasks gives an empty list.
		return Optional.ofNullable(getIdsForCommit(commit)).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Returns a list of lists containing a list of tasks for each commit provided in the parameter.
	 */
	public List<List<String>> getTasksForCommits(List<CommitDescriptor> commits) throws StorageException {
		// Only a null overall result is replaced; the per-commit inner lists are returned as the
		// base class gives them.
		return Optional.ofNullable(getIdsForCommits(commits)).orElse(CollectionUtils.emptyList());
	}

	/**
	 * Adds new commit tasks mappings to this index.
	 */
	@Override
	public void addValues(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		// Overridden only to make the base method public for callers of this index.
		super.addValues(commitsToIds);
	}
}
