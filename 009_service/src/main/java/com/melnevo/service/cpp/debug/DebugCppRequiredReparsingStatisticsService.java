/*
 * Serves plain-text debug reports on how many C++ files must be preprocessed again because of
 * changes elsewhere in their include tree; both GET endpoints need the
 * ACCESS_ADMINISTRATIVE_SERVICES global permission. The history endpoint walks every commit at or
 * after a start timestamp and compares the BasicTokenElementIndex at that commit with the one at
 * its first parent to count changed paths. It asks the ReparseRequiredIndex, or
 * CppIntegratedToolUtils, for the paths to reparse, optionally diffs the TokenElementIndex the
 * same way, and keeps only the counts in a CommitStatistic. Guava Stats then reduces those records
 * to max, mean and min lines. The commit-details endpoint lists the reparse paths for a single
 * resolved commit, and no state is shared between calls.
 */
package com.melnevo.service.cpp.debug;

import com.google.common.math.Stats;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * Service that computes general statistics on how many files have to be (pre)processed because of unchanged
 * files in the include tree per commit.
 * <p>
 * The analysis overhead is not computed by default because it is very expensive.
 */
@Path("api/projects/{project}/cpp/debug/required-reparsing-statistics")
public class DebugCppRequiredReparsingStatisticsService extends ApiBase {

	/**
	 * Builds the history report. The boolean named showAllFilesWithChangeInIncludeTree is bound to
	 * the query parameter getIntegratedToolStatistics and picks which path source is counted.
	 */
	@GET
	@Operation(summary = "Retrieve statistics on how many files were reparsed even though their contents did not change", description = "", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String retrieveGeneralStatisticsOnProjectHistory(
			@QueryParam("startTimestamp") @Parameter(description = "All data before this timestamp will be ignored. By default (if no value is given), we " +
					"return data for 14 days before the current analysis head.", required = false) @DefaultValue("-1") long startTimestamp,
			@QueryParam("computeAnalysisOverhead") @Parameter(description = "Whether this service also computes how many additional files have changes in " +
					"their ASTs (i.e., for how many additional files we start the analysis pipeline). Computing this statistic can get quite expensive.", required = false) @DefaultValue("false") boolean computeAnalysisOverhead,
			@QueryParam("getIntegratedToolStatistics") @Parameter(description = "Whether this service should return the statistics for which files need " +
					"to be reanalyzed by integrated tools (cppcheck/clang-tidy). If false, the service returns which files need to be preprocessed again for " +
					"our own analyses.", required = false) @DefaultValue("false") boolean showAllFilesWithChangeInIncludeTree
	) throws StorageException {
		// -1 is the declared default and stands for "no value given"; any other value, negative
		// ones included, is used unchanged as epoch milliseconds.
		if (startTimestamp == -1) {
			HistoryAccessOption resolvedHistoryAccessOption = getProjectStorageSystem().resolveHistoryAccessOptionCached(
					readDefaultBranchHead(), BasicTokenElementIndex.class, Optional.empty());

			// The window ends at the timestamp resolved for the default branch head on the
			// BasicTokenElementIndex and starts 14 days earlier; e.g. a resolved 1,700,000,000,000
			// ms gives 1,700,000,000,000 − 1,209,600,000 = 1,698,790,400,000.
			startTimestamp = resolvedHistoryAccessOption.getTimestamp() - Duration.ofDays(14).toMillis();
		}
		List<CommitStatistic> commitStatistics = getStatisticsForCommitsNewerThan(startTimestamp, computeAnalysisOverhead, showAllFilesWithChangeInIncludeTree);

		StringBuilder stringBuilder = new StringBuilder("Statistics of files that were reparsed because of changes in other files\n");
		// The commit count is the number of CommitStatistic entries, one for each commit whose
		// timestamp is at or after the start.
		stringBuilder.append("Limited to ").append(commitStatistics.size()).append(" commits. All commits since ")
				.append(startTimestamp).append(" (").append(Date.from(Instant.ofEpochMilli(startTimestamp)))
				.append(")\n");

		// If no commit falls in the window, the list is empty, and Guava's Stats throws
		// IllegalStateException on max, mean or min of an empty dataset.
		appendRatioStatistics(commitStatistics, stringBuilder, computeAnalysisOverhead);
		appendAbsoluteValueStatistics(commitStatistics, stringBuilder);

		return stringBuilder.toString();
	}


	/**
	 * Single-commit variant that reports paths rather than counts, using the same flag switch as
	 * the history report.
	 */
	@GET
	@Path("commit-details")
	@Operation(summary = "Retrieve information on a single commit", description = "Returns which files must be reanalyzed in a given commit.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String retrieveFilesReparsedInCommit(
			@QueryParam("t") @Parameter(description = "The commit about which this service call returns details.", required = true) UnresolvedCommitDescriptor unresolvedCommit,
			@QueryParam("getIntegratedToolStatistics") @Parameter(description = "Whether this service should return the statistics for which files need " +
					"to be reanalyzed by integrated tools (cppcheck/clang-tidy). If false, the service returns which files need to be preprocessed again for " +
					"our own analyses.", required = false) @DefaultValue("false") boolean showAllFilesWithChangeInIncludeTree
	) throws StorageException {
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);

		List<String> paths;
		// True gives the paths that integrated tools must reanalyze; false gives only the paths
		// the index records as needing extra reparsing.
		if (showAllFilesWithChangeInIncludeTree) {
			paths = CppIntegratedToolUtils.determineReanalysisRequiredPaths(reparseRequiredIndex, resolvedCommit);
		} else {
			paths = reparseRequiredIndex.getAdditionalReparsingRequiredPaths(resolvedCommit);
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Paths that need to be preprocessed/parsed again in commit ").append(resolvedCommit.toServiceCallFormat()).append(" because of changes in other files:\n");
		for (String path : paths) {
			stringBuilder.append(path).append("\n");
		}

		return stringBuilder.toString();
	}

	/**
	 * Opens the reparse and commit indices once, then opens two history snapshots per commit, or
	 * four when the analysis overhead is requested. The cost grows with the number of commits in
	 * the window, and the result keeps the order of getAllCommits.
	 */
	@NonNull
	private List<CommitStatistic> getStatisticsForCommitsNewerThan(long startTimestamp, boolean computeAnalysisOverhead, boolean showAllFilesWithChangeInIncludeTree) throws StorageException {
		List<CommitStatistic> commitStatistics = new ArrayList<>();

		ReparseRequiredIndex reparseRequiredIndex = openProjectIndex(ReparseRequiredIndex.class, null);
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		for (ParentedCommitDescriptor commit : commitDescriptorIndex.getAllCommits()) {
			// The start bound is inclusive, and continue rather than break means every commit is
			// checked whatever order the index returns.
			if (commit.getTimestamp() < startTimestamp) {
				continue;
			}

			List<String> changedFiles = determineFilesWithBasicTokenElementChanges(commit);

			List<String> reparsingRequiredFiles;
			if (showAllFilesWithChangeInIncludeTree) {
				reparsingRequiredFiles = CppIntegratedToolUtils.determineReanalysisRequiredPaths(reparseRequiredIndex,
						commit.getCommit());
			} else {
				reparsingRequiredFiles = reparseRequiredIndex.getAdditionalReparsingRequiredPaths(commit.getCommit());
			}

			// Stays empty unless the overhead is requested, so the token element count is 0;
			// computeAnalysisOverheadPercentage is then never read.
			List<String> changedTokenElements = Collections.emptyList();
			if (computeAnalysisOverhead) {
				changedTokenElements = determineFilesWithTokenElementChanges(commit);
			}

			// Only sizes are kept, so the path lists of each commit can be released after this
			// iteration.
			commitStatistics.add(new CommitStatistic(commit.getCommit(), changedFiles.size(), reparsingRequiredFiles.size(), changedTokenElements.size()));
		}
		return commitStatistics;
	}

	/**
	 * Summarizes the raw reparse counts, so the output is never scaled by how many files changed
	 * in a commit.
	 */
	private static void appendAbsoluteValueStatistics(List<CommitStatistic> commitStatistics, StringBuilder stringBuilder) {
		Stats forcedFilesAbsoluteStats = Stats.of(CollectionUtils.map(commitStatistics, stat -> stat.numberOfFilesWithRequiredReparsing));

		stringBuilder.append("\n\nAbsolute number of unchanged files that were reparsed per commit\n");
		stringBuilder.append("max: ").append(forcedFilesAbsoluteStats.max()).append("\n");
		stringBuilder.append("mean: ").append(forcedFilesAbsoluteStats.mean()).append("\n");
		stringBuilder.append("min: ").append(forcedFilesAbsoluteStats.min()).append("\n");
	}

	/**
	 * Builds one percentage per commit, so every commit weighs the same in the mean whatever its
	 * size.
	 */
	private static void appendRatioStatistics(List<CommitStatistic> commitStatistics, StringBuilder stringBuilder, boolean computeAnalysisOverhead) {
		List<Double> parsingOverheadPercentages = CollectionUtils.map(commitStatistics, CommitStatistic::computeParsingOverheadPercentage);
		Stats parsingOverheadStatistics = Stats.of(parsingOverheadPercentages);

		stringBuilder.append("\n\n\"(Files without text changes that are reparsed / all files that are reparsed) * 100\" evaluated by commit\n");
		stringBuilder.append("max: ").append(parsingOverheadStatistics.max()).append("\n");
		stringBuilder.append("mean: ").append(parsingOverheadStatistics.mean()).append("\n");
		stringBuilder.append("min: ").append(parsingOverheadStatistics.min()).append("\n");

		// The token element counts are only filled in when this same flag was passed to
		// getStatisticsForCommitsNewerThan.
		if (computeAnalysisOverhead) {
			List<Double> analysisOverheadPercentages = CollectionUtils.map(commitStatistics, CommitStatistic::computeAnalysisOverheadPercentage);
			Stats analysisOverheadStatistics = Stats.of(analysisOverheadPercentages);

			stringBuilder.append("\n\n\"(Files without text changes that have TokenElementInfo changes / all files that have " +
					"TokenElementInfo changes) * 100\" evaluated by commit\n");
			stringBuilder.append("max: ").append(analysisOverheadStatistics.max()).append("\n");
			stringBuilder.append("mean: ").append(analysisOverheadStatistics.mean()).append("\n");
			stringBuilder.append("min: ").append(analysisOverheadStatistics.min()).append("\n");
		}
	}

	/**
	 * Determines files that have changed in the given commit. "Changed" only considers tokens that are part
	 * of the {@link BasicTokenElementIndex}.
	 */
	private List<String> determineFilesWithBasicTokenElementChanges(ParentedCommitDescriptor commit) throws StorageException {
		// Reads the index as it stood at the commit's own branch and timestamp, so each commit is
		// compared against its own snapshot rather than the head.
		BasicTokenElementIndex indexAtCommit = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		CommitDescriptor parent = commit.getFirstParentCommit();
		// A commit with no first parent has nothing to diff against, so every path in its index
		// counts as changed.
		if (parent == null) {
			return indexAtCommit.getAllUniformPaths();
		}

		BasicTokenElementIndex indexAtParent = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));

		PairList<String, BasicTokenElementInfo> currentEntries = indexAtCommit.getAllTokenElements();
		// The parent is only queried for paths that exist at the commit, so deleted files never
		// count as changed.
		return determineAddedOrChangedPaths(currentEntries, indexAtParent.getTokenElementsByPath(currentEntries.getFirstList()));
	}

	/**
	 * Essentially the same as its {@link #determineFilesWithBasicTokenElementChanges} counterpart, but for {@link TokenElementInfo}s instead.
	 */
	private List<String> determineFilesWithTokenElementChanges(ParentedCommitDescriptor commit) throws StorageException {
		// Mirrors the basic variant but opens the TokenElementIndex with the "content" argument on
		// both the commit and the parent side.
		TokenElementIndex indexAtCommit = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		CommitDescriptor parent = commit.getFirstParentCommit();
		if (parent == null) {
			return indexAtCommit.getAllUniformPaths();
		}

		TokenElementIndex indexAtParent = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));

		PairList<String, TokenElementInfo> currentEntries = indexAtCommit.getAllTokenElements();
		return determineAddedOrChangedPaths(currentEntries, indexAtParent.getTokenElementsByUniformPath(currentEntries.getFirstList()));
	}

	/**
	 * Determines the files that either changed in comparison to their counterpart in the given old index or were added.
	 */
	private static <T extends Serializable> List<String> determineAddedOrChangedPaths(PairList<String, T> currentEntries,
																					  Map<String, T> parentEntries) throws StorageException {
		// Returns paths in the iteration order of currentEntries; a path absent from parentEntries
		// is reported without any further check.
		List<String> addedOrChangedKeys = new ArrayList<>();
		for (Pair<String, T> entry : currentEntries) {
			if (!parentEntries.containsKey(entry.getFirst())) {
				addedOrChangedKeys.add(entry.getFirst());
				continue;
			}

			// The hidden check only runs for paths that also exist in the parent, so a newly added
			// hidden element is still reported as added; TokenElementInfo entries never take this
			// branch.
			if (entry.getSecond() instanceof BasicTokenElementInfo
					&& ((BasicTokenElementInfo) entry.getSecond()).getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent()) {
				// skip tokens that are hidden
				continue;
			}

			// Compare the serialized forms of the elements instead of the objects themselves
			byte[] currentValue = StorageUtils.serialize(entry.getSecond());
			// Byte equality of the serialized forms decides the change, so T needs no equals
			// implementation, and any difference in serialized state marks the path.
			byte[] parentValue = StorageUtils.serialize(parentEntries.get(entry.getFirst()));

			if (!Arrays.equals(currentValue, parentValue)) {
				addedOrChangedKeys.add(entry.getFirst());
			}
		}
		return addedOrChangedKeys;
	}

	/**
	 * Contains statistical information on the number of files in a commit that have been changed, reparsed/preprocessed
	 * or have token element changes.
	 */
	private static final class CommitStatistic {
		private final CommitDescriptor commit;
		/**
		 * Number of paths whose basic token elements were added or changed against the first
		 * parent.
		 */
		private final int numberOfFilesWithContentChange;
		/**
		 * Number of paths reported as needing reparsing, from either the integrated-tool source or
		 * the reparse index.
		 */
		private final int numberOfFilesWithRequiredReparsing;
		/**
		 * Number of paths with TokenElementInfo changes; 0 when the analysis overhead was not
		 * computed.
		 */
		private final int numberOfFilesWithTokenElementChange;

		private CommitStatistic(CommitDescriptor commit, int numberOfFilesWithContentChange,
								int numberOfFilesWithRequiredReparsing, int numberOfFilesWithTokenElementChange) {
			this.commit = commit;
			this.numberOfFilesWithContentChange = numberOfFilesWithContentChange;
			this.numberOfFilesWithRequiredReparsing = numberOfFilesWithRequiredReparsing;
			this.numberOfFilesWithTokenElementChange = numberOfFilesWithTokenElementChange;
		}

		/**
		 * Share of reparsed-but-unchanged files among all parsed files; e.g. 3 reparsed and 7
		 * changed give 300 / 10 = 30.0. Zero content changes yield 0 even when files were
		 * reparsed.
		 */
		private double computeParsingOverheadPercentage() {
			if (numberOfFilesWithContentChange == 0) {
				return 0d;
			}

			// compute additional parsed files as percentage of files that have been conceptually changed
			return (100d * numberOfFilesWithRequiredReparsing) / (double) (numberOfFilesWithRequiredReparsing + numberOfFilesWithContentChange);
		}

		/**
		 * Share of token-changed files that have no content change; e.g. 10 token changes and 4
		 * content changes give 6 additional, so 600 / 10 = 60.0. With more content changes than
		 * token changes the result is negative, e.g. 2 and 5 give −150.0.
		 */
		private double computeAnalysisOverheadPercentage() {
			if (numberOfFilesWithTokenElementChange == 0) {
				return 0d;
			}

			// compute additional conceptually changed files as percentage of analyzed files
			int numberOfAdditionalAnalyzedFiles = numberOfFilesWithTokenElementChange - numberOfFilesWithContentChange;
			return (100d * numberOfAdditionalAnalyzedFiles) / (double) numberOfFilesWithTokenElementChange;
		}
	}
}
