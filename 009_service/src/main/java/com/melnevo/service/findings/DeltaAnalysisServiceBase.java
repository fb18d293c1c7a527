/*
 * Determines which commits in a time range touched a given path, for delta analysis.
 * getRelevantCommits chooses between a code lookup and a spec item lookup. The spec item lookup
 * reruns the code lookup on every possible spec item branch, reusing the start and end timestamps.
 * The code lookup first resolves the end to a stored commit and collects first-parent history back
 * to the start timestamp. It then expands the path into architecture-free source paths at both
 * ends of the range and keeps the commits whose file log entries match those paths.
 */
package com.melnevo.service.findings;

import com.google.common.collect.Iterables;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.TimeRangeResourceServiceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class with important delta services methods
 */
public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/**
	 * Returns the relevant commits between two commits depending on whether user wants to
	 * see only spec item findings or only code findings
	 */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath, boolean onlySpecItemFindings) throws StorageException {
		if (onlySpecItemFindings) {
			return getSpecItemCommits(startCommit, endCommit, uniformPath);
		} else {
			return getCodeCommits(startCommit, endCommit, uniformPath);
		}
	}

	private List<CommitDescriptor> getCodeCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

		// The requested end commit need not exist in the index, so it is resolved to a stored
		// commit at or before it; the start timestamp is passed along to limit the search.
		Optional<CommitDescriptor> actualEndCommit = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(endCommit, startCommit.getTimestamp());
		if (actualEndCommit.isEmpty()) {
			// At least one commit of the range should've been analyzed already, if there isn't one on the range
			// There won't be any existing commits either
			return Collections.emptyList();
		}

		// The commit history is gathered from the resolved end back to the start timestamp,
		// including first-parent commits, and is the candidate set filtered below.
		List<ParentedCommitDescriptor> commits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(actualEndCommit.get(),
						startCommit.getTimestamp());

		// Paths are resolved at both the start and the end commit and then merged, so a file that
		// exists at only one end of the range still counts.
		Set<String> uniformPaths = resolveArchitecturePath(startCommit, endCommit, uniformPath);

		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		// A single resolved path uses the dedicated per-path lookup, and its commits are returned
		// sorted.
		if (uniformPaths.size() == 1) {
			return logFileIndex.getCodePathsByCommits(commits, Iterables.getOnlyElement(uniformPaths)).getKeys()
					.stream().sorted().toList();
		}

		// In the multi-path case, collecting into a HashSet removes duplicate commits, and the
		// resulting list has no defined order.
		Set<CommitDescriptor> result = new HashSet<>();
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(commits);

		for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
			// Log entry paths are compared in their migration-frontier string form against the
			// resolved path strings.
			if (uniformPaths.contains(logFileEntry.getUniformPath().toStringAsMigrationFrontier())) {
				result.add(logFileEntry.getCommit());
			}
		}

		return new ArrayList<>(result);
	}

	private List<CommitDescriptor> getSpecItemCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		// The candidate spec item branches are derived from the end commit's branch, the project's
		// primary public id and the index layer.
		Set<String> specItemBranches = SpecItemUtils
				.getPossibleSpecItemBranches(endCommit.getBranchName(), serviceInfo.getPrimaryPublicId(),
						getIndexLayer());

		List<CommitDescriptor> commitsForAllSpecItemBranches = new ArrayList<>();
		for (String specItemBranch : specItemBranches) {
			// Only the branch is replaced; the timestamps of the requested range are kept for
			// every spec item branch.
			CommitDescriptor branchAdjustedStartCommit = new CommitDescriptor(specItemBranch,
					startCommit.getTimestamp());
			CommitDescriptor branchAdjustedEndCommit = new CommitDescriptor(specItemBranch, endCommit.getTimestamp());

			commitsForAllSpecItemBranches
					.addAll(getCodeCommits(branchAdjustedStartCommit, branchAdjustedEndCommit, uniformPath));
		}

		// Results from several branches are concatenated without deduplication or sorting across
		// branches.
		return commitsForAllSpecItemBranches;
	}

	private Set<String> resolveArchitecturePath(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		return CollectionUtils
				.unionSet(getArchitectureFreePathsInBranch(startCommit, uniformPath),
						getArchitectureFreePathsInBranch(endCommit, uniformPath));
	}

	/**
	 * The paths are read at exactly the given commit, so start and end may yield different sets.
	 */
	private List<String> getArchitectureFreePathsInBranch(CommitDescriptor commit, String uniformPath)
			throws StorageException {
		return new ArrayList<>(
				ArchitectureMetricsUtils
						.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(),
								HistoryAccessOption.readCommit(commit)));
	}

}
