/*
 * Copies the external analysis upload store into a smaller copy, dropping whole branches, whole
 * commits, paths and finding categories, and renaming partitions. Command-line options fill the
 * filter fields. modifyStore drops branches that fail the branch ant patterns and passes each
 * remaining commit to copyCommit. copyCommit first drops empty, ignored-partition and out-of-range
 * commits, then delegates the copy to ExternalAnalysisUploadIndexUtils.copyCommit with the path
 * patterns, categories and partition renames.
 */
package com.melnevo.index.external.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndexUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.options.Option;

/**
 * Backup minimizer for {@link ExternalAnalysisUploadIndex}.
 */
public class ExternalAnalysisResultsBackupMinimizer extends StoreModifierBase {

	/**
	 * Commit timestamps that are dropped exactly; range limits are set separately.
	 */
	private final Set<Long> ignoredTimestamps = new HashSet<>();

	/**
	 * Matched against a commit's partition before any rename applies.
	 */
	private final Set<String> ignoredPartitions = new HashSet<>();

	/**
	 * If no include pattern is given, modifyStore adds a match-all include pattern before
	 * filtering.
	 */
	private final IncludeExcludeAntPatternSupport includeExcludeBranches = new IncludeExcludeAntPatternSupport();

	/**
	 * Categories whose findings are removed from the copied results.
	 */
	private final Set<String> categories = new HashSet<>();

	private boolean deleteEmptyResults = false;

	/**
	 * Path patterns handed to the copy to limit which file paths are kept.
	 */
	private final IncludeExcludeAntPatternSupport includeExclude = new IncludeExcludeAntPatternSupport();

	/**
	 * The value 0 means the start was not set, and it also admits every non-negative timestamp.
	 */
	private long startTimestamp = 0L;

	private final StringTransformation partitionRenames = new StringTransformation();

	public static void main(String[] args) {
		LoggingUtils.initLogger();
		execute(ExternalAnalysisResultsBackupMinimizer::new, args);
	}

	@Override
	protected Set<String> getChangedStoreNames() {
		return Set.of("external-analysis-uploads");
	}

	@Override
	protected List<ParentedCommitDescriptor> getCommits(String storeName, IStore store)
			throws StorageException {
		return new ExternalAnalysisUploadIndex(store).getCommits().stream()
				.map(commit -> new ParentedCommitDescriptor(commit)).toList();
	}

	@Override
	protected void modifyStore(String storeName, CompressingStore inputStore, CompressingStore outputStore,
							   Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Without includes, a match-all include is added, so every branch counts as included
		// unless an exclude pattern matches it.
		if (includeExcludeBranches.getIncludePatterns().isEmpty()) {
			includeExcludeBranches.addMatchAllIncludePattern();
		}
		ExternalAnalysisUploadIndex inputIndex = new ExternalAnalysisUploadIndex(inputStore);
		ExternalAnalysisUploadIndex outputIndex = new ExternalAnalysisUploadIndex(outputStore);

		int totalBranchCount = commitsByBranch.size();
		// The index is incremented at the top of the loop, so log messages count branches from 1.
		int currentBranchIndex = 0;

		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			currentBranchIndex++;
			String branch = entry.getKey();

			if (!includeExcludeBranches.isIncluded(branch)) {
				printInfo("Skipping ignored branch: %s %d of %d%n".formatted(branch, currentBranchIndex, totalBranchCount));
				continue;
			}

			List<ParentedCommitDescriptor> commits = entry.getValue();
			for (int j = 0, commitsSize = commits.size(); j < commitsSize; j++) {
				ParentedCommitDescriptor commitDescriptor = commits.get(j);
				printInfo("  Commit %d of %d (branch: %s %d of %d)%n".formatted(j + 1,
						commits.size(), branch, currentBranchIndex, totalBranchCount));
				copyCommit(inputIndex, outputIndex, commitDescriptor);
			}
		}
	}

	private void copyCommit(ExternalAnalysisUploadIndex inputIndex, ExternalAnalysisUploadIndex outputIndex,
							ParentedCommitDescriptor commitDescriptor) throws StorageException {
		ExternalAnalysisCommitInfo commit =
				(ExternalAnalysisCommitInfo) inputIndex.getCommitInfo(commitDescriptor.getCommit()).orElseThrow();

		// The empty check runs before the partition and timestamp checks, so an empty commit is
		// reported as removed even if it would also have been ignored.
		if (deleteEmptyResults && commit.getContainedFilePaths().isEmpty()) {
			printInfo("    Removing empty data: " + commit.getCommit());
			return;
		}
		if (!isIncluded(commit)) {
			printInfo("    Skipping data for ignored commit: " + commit.getCommit());
			return;
		}

		printlnCommit("in:  ", commit);
		ExternalAnalysisCommitInfo copiedCommit =
				ExternalAnalysisUploadIndexUtils.copyCommit(commit, inputIndex, outputIndex, includeExclude, categories,
						Function.identity(), partitionRenames);
		printlnCommit("out: ", copiedCommit);
	}

	/**
	 * Keeps a commit only if its partition is not ignored, its timestamp is not ignored, and the
	 * timestamp lies in startTimestamp through endTimestamp, inclusive. For example, with start
	 * 100, a commit at 50 is dropped.
	 */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}
		long timestamp = commit.getTimestamp();
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp && timestamp <= endTimestamp;
	}

	@Option(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// A second call exits. Because 0 doubles as unset, a call with 0 still allows a later
		// call.
		exitIfFalse(startTimestamp == 0, "May only set start timestamp once!");
		startTimestamp = timestamp;
	}

	@Option(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		ignoredTimestamps.add(timestamp);
	}

	@Option(longName = "branch-include", description = "Adds a branch include ANT pattern.")
	public void addBranchIncludeAntPattern(String branch) {
		includeExcludeBranches.addIncludePattern(branch);
	}

	@Option(shortName = 'b', longName = "branch-exclude", description = "Adds a branch exclude ANT pattern.")
	public void addBranchExcludeAntPattern(String branch) {
		includeExcludeBranches.addExcludePattern(branch);
	}

	@Option(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		ignoredPartitions.add(partition);
	}

	@Option(shortName = 'n', longName = "include", description = "Adds a path include ANT pattern.")
	public void addIncludeAntPattern(String pattern) {
		includeExclude.addIncludePattern(pattern);
	}

	@Option(shortName = 'x', longName = "exclude", description = "Adds a path exclude ANT pattern.")
	public void addExcludeAndPattern(String pattern) {
		includeExclude.addExcludePattern(pattern);
	}

	@Option(shortName = 'r', longName = "remove", description = "Adds a category for which to remove findings, e.g., FxCop.")
	public void addCategory(String category) {
		categories.add(category);
	}

	@Option(shortName = 'd', longName = "delete", description = "Delete empty results")
	public void setDeleteEmptyResults() {
		deleteEmptyResults = true;
	}

	/**
	 * Each rule is parsed into pattern and replacement pairs, and each pattern is compiled as a
	 * regex. For example, '(.*) Tests -> $1' turns "Unit Tests" into "Unit".
	 */
	@Option(
			longName = "renamePartitions", description = "Rules for renaming partitions, e.g., 'MyPartition -> Unit Tests' to rename the partition \"MyPartition\"\n" +
			"to \"Unit Tests\" or '(.*) Tests -> $1' to strip the suffix \" Tests\" from all partition names.\n" +
			"This parameter may be supplied multiple times.\n" +
			"\n" +
			"Rename rules are applied *after* evaluating whether a given partition should be ignored.\n"
	)
	public void addPartitionMapping(String string) throws ProjectConfigurationException {
		StringValuePairListOptionDescriptor.parseFromString(string).stream().forEach(
				r -> this.partitionRenames.add(Pattern.compile(r.getFirst()), r.getSecond()));
	}
}
