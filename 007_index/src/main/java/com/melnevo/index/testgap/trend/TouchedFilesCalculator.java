package com.melnevo.index.testgap.trend;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Calculates the files touched and the methods newly covered per commit.
 */
class TouchedFilesCalculator {

	private final NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;
	private final RepositoryLogFileIndex logFileIndex;

	private final List<String> partitions;
	private final String sourcePathPrefix;

	private final FunctionWithException<CommitDescriptor, ExternalResultsPartitionLastUpdateIndex, StorageException> partitionLastUpdateIndexFactory;

	/** Map from a commit to the files touched in that commit. */
	private SetMap<CommitDescriptor, String> touchedFilePerCommit;
	/** Map from a commit to the methods that were first covered in that commit. */
	private SetMap<CommitDescriptor, MethodLocation> newlyCoveredMethodsPerCommit;
	/**
	 * Stores all partitions that have not been mentioned as updated in the
	 * {@link ExternalResultsPartitionLastUpdateIndex} so far. This is to avoid
	 * having to re-query the external results index too many times.
	 */
	private final Set<String> notUpdatedPartitions;

	public TouchedFilesCalculator(NewlyCoveredMethodsIndex newlyCoveredMethodsIndex,
								  RepositoryLogFileIndex logFileIndex,
								  List<String> partitions,
								  String sourcePathPrefix,
								  FunctionWithException<CommitDescriptor, ExternalResultsPartitionLastUpdateIndex, StorageException> partitionLastUpdateIndexFactory) {
		this.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		this.logFileIndex = logFileIndex;
		this.partitions = partitions;
		// The set is seeded with every partition and only shrinks, so each partition is reported
		// by requiresFullPartitionUpdate at most once over the lifetime of this instance.
		this.notUpdatedPartitions = new HashSet<String>(partitions);
		this.sourcePathPrefix = sourcePathPrefix;
		this.partitionLastUpdateIndexFactory = partitionLastUpdateIndexFactory;
	}

	/**
	 * Preloads the touched files for all the given commits. Otherwise,
	 * {@link #calculateTouchedFilesForCommit(CommitDescriptor)} does not return any results.
	 */
	public void preloadTouchedFiles(List<CommitDescriptor> commitsToPreload) throws StorageException {
		// Replaces any earlier preload, so commits not in this list yield empty results
		// afterwards.
		touchedFilePerCommit = logFileIndex.getCodePathsByCommits(commitsToPreload, sourcePathPrefix);
	}

	/**
	 * Preloads the newly covered methods for the given commits and given test execution type. Otherwise,
	 * {@link #calculateNewlyCoveredMethodsForCommit(CommitDescriptor)} does not return any results.
	 */
	public void preloadNewlyCoveredMethods(List<CommitDescriptor> coverageOrMergeCommits,
			boolean isExecutionOnly) throws StorageException {
		newlyCoveredMethodsPerCommit = newlyCoveredMethodsIndex
				.getNewlyCoveredMethodLocations(coverageOrMergeCommits, partitions,
						isExecutionOnly ? NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED
								: NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
		// Drops methods outside the source path prefix so they match the file filter applied to
		// touched files.
		for (Map.Entry<CommitDescriptor, Set<MethodLocation>> entry : newlyCoveredMethodsPerCommit.entrySet()) {
			entry.getValue().removeIf(location -> !location.getUniformPath().startsWith(sourcePathPrefix));
		}
	}

	/**
	 * Returns the files touched in the given commit. Before in the
	 * same process, call {@link #preloadTouchedFiles(List)}.
	 */
	public Set<String> calculateTouchedFilesForCommit(CommitDescriptor commit) {
		// Throws a NullPointerException if preloadTouchedFiles was never called; unknown commits
		// give an empty set.
		return touchedFilePerCommit.getCollectionOrEmpty(commit);
	}

	/**
	 * Returns the methods newly covered in the given commit. Before in the
	 * same process, call {@link #preloadNewlyCoveredMethods(List, boolean)}.
	 */
	public Set<MethodLocation> calculateNewlyCoveredMethodsForCommit(CommitDescriptor commit) {
		// Throws a NullPointerException if preloadNewlyCoveredMethods was never called; unknown
		// commits give an empty set.
		return newlyCoveredMethodsPerCommit.getCollectionOrEmpty(commit);
	}

	/**
	 * Checks if a commit would be a good point for a full partition update by
	 * checking if it is the first commit mentioned in the
	 * {@link ExternalResultsPartitionLastUpdateIndex} for a test partition.
	 *
	 * @return The set of partitions updated for the first time in this commit.
	 */
	public Set<String> requiresFullPartitionUpdate(ParentedCommitDescriptor commit,
			boolean isExecutionOnly) throws StorageException {
		// Full partition updates are only reported for execution-only mode; otherwise nothing is
		// ever removed from notUpdatedPartitions.
		if (!isExecutionOnly) {
			return Collections.emptySet();
		}

		// The index is obtained per commit through the factory, so each call may read a different
		// view.
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = partitionLastUpdateIndexFactory.apply(commit);
		List<String> partitionsUpdatedWithCommit = partitionLastUpdateIndex
				.getPartitionsUpdatedWithCommit(commit)
				.getFirstList();

		// Only partitions that have not been seen as updated at an earlier commit are reported.
		Set<String> partitionsUpdatedFirstTime = CollectionUtils.intersectionSet(partitionsUpdatedWithCommit, notUpdatedPartitions);

		// Removing here makes the result stateful: calling again for the same commit returns an
		// empty set.
		notUpdatedPartitions.removeAll(partitionsUpdatedFirstTime);

		return partitionsUpdatedFirstTime;
	}

}
