package com.melnevo.index.external.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.InconsistentCommitException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;

/**
 * CLI for reducing the amount of external analysis results in a backup while
 * keeping the resulting index working. That way, redundant index data may be
 * removed.
 */
public class ExternalAnalysisResultsBackupMinimizer extends StoreModifierBase {

	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	private final Set<Long> ignoredTimestamps = new HashSet<>();
	private final Set<String> ignoredPartitions = new HashSet<>();
	/** Filter for including and excluding branches by name. */
	private final IncludeExcludeAntPatternSupport includeExcludeBranches = new IncludeExcludeAntPatternSupport();
	/** Set of findings categories to remove from resulting commit (e.g., FxCop). */
	private final Set<String> categories = new HashSet<>();
	/** Remove empty results. */
	private boolean deleteEmptyResults = false;
	/** Optional filter for analysis result paths for avoiding redundant index data. */
	private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();

	/** Only copy commits at or after the given timestamp. */
	private long startTimestamp = 0;

	/** Partition transformation (only enabled if not empty). */
	private final StringTransformation partitionRenames = new StringTransformation();

	@Override
	protected Set<String> getChangedStoreNames() {
		return Set.of("external-analysis-results");
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// With no branch include pattern given, every branch is included, and only the exclude
		// patterns filter branches.
		if (includeExcludeBranches.getIncludePatterns().isEmpty()) {
			includeExcludeBranches.addMatchAllIncludePattern();
		}

		int totalBranchCount = commitsByBranch.size();
		int currentBranchIndex = 0;
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			currentBranchIndex++;
			String branch = entry.getKey();
			if (!includeExcludeBranches.isIncluded(branch)) {
				printInfo("Skipping ignored branch: %s %d of %d%n".formatted(branch, currentBranchIndex,
						totalBranchCount));
				continue;
			}

			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;
			// Tracks the last commit actually written on this branch, so that skipped commits can
			// be bridged by fixParentCommits for the next written one.
			ParentedCommitDescriptor lastAddedCommitDescriptor = null;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				printInfo("  Commit %d of %d (branch: %s %d of %d)%n".formatted(++count, commits.size(), branch,
						currentBranchIndex, totalBranchCount));
				lastAddedCommitDescriptor = getParentedCommitDescriptor(inputStore, outputStore, commitDescriptor,
						lastAddedCommitDescriptor);
			}
		}
	}

	private ParentedCommitDescriptor getParentedCommitDescriptor(CompressingStore inputStore,
			CompressingStore outputStore, ParentedCommitDescriptor commitDescriptor,
			@Nullable ParentedCommitDescriptor lastAddedCommitDescriptor)
			throws StorageException {
		ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
				HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
						.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));

		ExternalAnalysisCommitInfo commit = index.getCommitInfo();
		// Empty commits are checked before the ignore filters and are dropped without updating
		// lastAddedCommitDescriptor, so a later commit reparents past them.
		if (deleteEmptyResults) {
			String partition = commit.getPartition();
			List<String> results = index.getAllElementPaths(partition);
			if (results.isEmpty()) {
				// remove empty results
				printInfo("    Removing empty data: " + commit.getCommit());
				return lastAddedCommitDescriptor;
			}
		}

		// The ignore check uses the original partition name, so renaming rules cannot rescue an
		// ignored partition.
		if (isIncluded(commit)) {
			// Parents are rewritten before copying, so the output history skips over commits that
			// were dropped earlier on this branch.
			commitDescriptor = fixParentCommits(lastAddedCommitDescriptor, commitDescriptor);

			printlnCommit("in:  ", commit);
			lastAddedCommitDescriptor = commitDescriptor;
			try {
				printlnCommit("out: ", ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor,
						inputStore, outputStore, includeExclude, categories, Function.identity(), partitionRenames));
			} catch (InconsistentCommitException e) {
				// Wrapped so that an inconsistent head aborts the store modification like any
				// other storage error.
				throw new StorageException("Commit copy failed.", e);
			}
		} else {
			printInfo("    Removing data for ignored commit: " + commit.getCommit());
		}
		return lastAddedCommitDescriptor;
	}

	/** Main method */
	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalAnalysisResultsBackupMinimizer::new, args);
	}

	/**
	 * Returns true if the commit's partition is not ignored and its timestamp
	 * is not ignored and lies between the start and end timestamp.
	 * <p>
	 * The implementation should be free of side effects. Otherwise, this may
	 * produce an invalid minimization on subsequent commits.
	 */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		// isIncluded is evaluated once per commit in branch order, so any side effect here would
		// change which parents later commits receive.
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}
		long timestamp = commit.getTimestamp();
		// endTimestamp is inherited, and both bounds are inclusive.
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp && timestamp <= endTimestamp;
	}

	/** Ignores all commits before a certain time stamp. */
	@Option(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// Zero doubles as the unset marker, so an explicit start of 0 does not block a second
		// setting.
		exitIfFalse(startTimestamp == 0L, "May only set start timestamp once!");
		startTimestamp = timestamp;
	}

	/** Ignores this commit. */
	@Option(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		ignoredTimestamps.add(timestamp);
	}

	/** Adds an include pattern for selecting branches to include. */
	@Option(longName = "branch-include", description = "Adds a branch include ANT pattern.")
	public void addBranchIncludeAntPattern(String branch) {
		includeExcludeBranches.addIncludePattern(branch);
	}

	/** Add branch exclude pattern. */
	@Option(shortName = 'b', longName = "branch-exclude", description = "Adds a branch exclude ANT pattern.")
	public void addBranchExcludeAntPattern(String branch) {
		includeExcludeBranches.addExcludePattern(branch);
	}

	/** Ignores this partition. */
	@Option(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		ignoredPartitions.add(partition);
	}

	/** Select paths for minimized output. */
	@Option(shortName = 'n', longName = "include", description = "Adds a path include ANT pattern.")
	public void addIncludeAntPattern(String pattern) {
		includeExclude.addIncludePattern(pattern);
	}

	/** Add exclude pattern for output. */
	@Option(shortName = 'x', longName = "exclude", description = "Adds a path exclude ANT pattern.")
	public void addExcludeAndPattern(String pattern) {
		includeExclude.addExcludePattern(pattern);
	}

	/** Add category (e.g., FxCop) for removal of its findings. */
	@Option(shortName = 'r', longName = "remove", description = "Adds a category for which to remove findings, e.g., FxCop.")
	public void addCategory(String category) {
		categories.add(category);
	}

	/** Remove empty results. */
	@Option(shortName = 'd', longName = "delete", description = "Delete empty results")
	public void setDeleteEmptyResults() {
		this.deleteEmptyResults = true;
	}

	/** Adds rules for renaming partitions in the output. */
	@Option(longName = "renamePartitions",
			description = "Rules for renaming partitions, e.g., 'MyPartition -> Unit Tests' to rename the partition \"MyPartition\"\n"
					+ "to \"Unit Tests\" or '(.*) Tests -> $1' to strip the suffix \" Tests\" from all partition names.\n"
					+ "This parameter may be supplied multiple times.\n\n"
					+ "Rename rules are applied *after* evaluating whether a given partition should be ignored.\n")
	public void addPartitionMapping(String mappings) throws ProjectConfigurationException {
		// Each rule is added as a regex pattern with a replacement, and the rules accumulate
		// across repeated options.
		StringValuePairListOptionDescriptor.parseFromString(mappings).stream().forEach(pair -> partitionRenames
				.add(Pattern.compile(pair.getFirst()), pair.getSecond()));
	}
}
