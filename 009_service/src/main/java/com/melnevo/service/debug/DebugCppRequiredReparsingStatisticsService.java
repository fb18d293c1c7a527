/*
 * Produces a plain-text admin report on how many files each commit reparsed although their own
 * contents did not change. The GET endpoint resolves a start time, then
 * getStatisticsForCommitsNewerThan walks the commits at or after it. For each commit it counts the
 * files whose basic token elements differ from the first parent, the extra paths the
 * reparse-required index lists, and optionally the files whose full token elements differ. Each
 * commit's counts land in a CommitStatistic, whose percentage methods feed Guava Stats in the two
 * append methods, which add max, mean and min lines to one StringBuilder in a fixed order.
 */
package com.melnevo.service.debug;

import com.google.common.math.Stats;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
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

import javax.annotation.Nonnull;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/projects/{project}/debug/cpp-required-reparsing-statistics")
public class DebugCppRequiredReparsingStatisticsService extends ApiBase {

	@GET
	@Operation(summary = "Retrieve statistics on how many files were reparsed even though their contents did not change", description = "", tags = {
			"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String retrieveFilesLabeledAsCCode(
			@QueryParam("startTimestamp") @DefaultValue("-1") @Parameter(required = false, description = "All data before this timestamp will be ignored." +
					" By default (if no value is given), we return data for 14 days before the current analysis head.") long startTimestamp,
			@QueryParam("computeAnalysisOverhead") @DefaultValue("false")
			@Parameter(required = false, description = "Whether this service also computes how many additional files have changes in their ASTs (i.e., for how" +
					" many additional files we start the analysis pipeline). Computing this statistic can get quite expensive.") boolean computeAnalysisOverhead) throws StorageException {
		// The sentinel -1, which is the query default, means no start was given; any other value,
		// including other negatives, is used as it is.
		long resolvedStartTimestamp = startTimestamp;
		if (startTimestamp == -1) {
			HistoryAccessOption resolvedHistoryAccessOption =
					getProjectStorageSystem().resolveHistoryAccessOptionCached(readDefaultBranchHead(), BasicTokenElementIndex.class, Optional.empty());
			// Without an explicit start, the window reaches back 14 days (1,209,600,000 ms) from
			// the timestamp the default branch head resolves to for the basic token element index,
			// not from the wall clock.
			resolvedStartTimestamp = resolvedHistoryAccessOption.getTimestamp() - Duration.ofDays(14).toMillis();
		}
		// With computeAnalysisOverhead off, every statistic carries 0 token element changes and
		// the analysis section is not printed.
		List<CommitStatistic> commitStatistics = getStatisticsForCommitsNewerThan(resolvedStartTimestamp, computeAnalysisOverhead);

		StringBuilder stringBuilder = new StringBuilder("Statistics of files that were reparsed because of changes in other files\n");
		// The count printed is that of all commits at or after the start, and the start is printed
		// both as epoch milliseconds and as a Date in the server's default time zone.
		stringBuilder.append("Limited to ").append(commitStatistics.size()).append(" commits. All commits since ").append(resolvedStartTimestamp).append(" (")
				.append(Date.from(Instant.ofEpochMilli(resolvedStartTimestamp))).append(")\n");

		// Ratio sections come before the absolute one; both read the same list, so their
		// per-commit values line up.
		appendRatioStatistics(commitStatistics, stringBuilder, computeAnalysisOverhead);
		appendAbsoluteValueStatistics(commitStatistics, stringBuilder);

		return stringBuilder.toString();
	}

	/**
	 * Builds one CommitStatistic per commit not older than the start, opening the reparse-required
	 * index once but the token element indexes per commit, at that commit and at its first parent,
	 * so cost grows with both the number of commits and the project size.
	 */
	@Nonnull
	private List<CommitStatistic> getStatisticsForCommitsNewerThan(long resolvedStartTimestamp,
																   boolean computeAnalysisOverhead) throws StorageException {
		List<CommitStatistic> commitStatistics = new ArrayList<>();
		ReparseRequiredIndex reparseRequiredIndex =
				openProjectIndex(ReparseRequiredIndex.class, null);
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		for (ParentedCommitDescriptor commit : commitDescriptorIndex.getAllCommits()) {
			// Commits exactly at the start timestamp are kept; only strictly older ones are
			// skipped.
			if (commit.getTimestamp() < resolvedStartTimestamp) {
				continue;
			}

			List<String> changedFiles = determineFilesWithBasicTokenElementChanges(commit);
			// Paths the index records as reparsed beyond those with changes of their own; only
			// their count is kept.
			List<String> reparsingRequiredFiles = reparseRequiredIndex.getAdditionalReparsingRequiredPaths(commit);

			// Stays empty when the overhead is not requested, so the costly full token element
			// comparison is skipped.
			List<String> changedTokenElements = Collections.emptyList();
			if (computeAnalysisOverhead) {
				changedTokenElements = determineFilesWithTokenElementChanges(commit);
			}

			commitStatistics.add(
					new CommitStatistic(
							commit,
							changedFiles.size(),
							reparsingRequiredFiles.size(),
							changedTokenElements.size()
					)
			);
		}
		return commitStatistics;
	}

	/**
	 * Summarizes the raw per-commit counts of reparse-required paths, without relating them to how
	 * many files changed.
	 */
	private static void appendAbsoluteValueStatistics(List<CommitStatistic> commitStatistics,
													 StringBuilder stringBuilder) {
		Stats forcedFilesAbsoluteStats = Stats.of(
				CollectionUtils.map(commitStatistics, stat -> stat.numberOfFilesWithRequiredReparsing)
		);

		stringBuilder.append("\n\nAbsolute number of unchanged files that were reparsed per commit\n");
		stringBuilder.append("max: ").append(forcedFilesAbsoluteStats.max()).append("\n");
		stringBuilder.append("mean: ").append(forcedFilesAbsoluteStats.mean()).append("\n");
		stringBuilder.append("min: ").append(forcedFilesAbsoluteStats.min()).append("\n");
	}

	private static void appendRatioStatistics(List<CommitStatistic> commitStatistics,
											  StringBuilder stringBuilder,
											  boolean computeAnalysisOverhead) {
		// One percentage per commit, so each commit weighs equally in the mean regardless of how
		// many files it touched.
		List<Double> parsingOverheadPercentages = CollectionUtils.map(
				commitStatistics,
				CommitStatistic::computeParsingOverheadPercentage
		);
		// Guava Stats rejects max, mean and min on an empty dataset with IllegalStateException, so
		// a window without commits fails the request here, before any text is returned.
		Stats parsingOverheadStatistics = Stats.of(parsingOverheadPercentages);
		stringBuilder.append("\n\n\"(Files without text changes that are reparsed" +
				" / all files that are reparsed) * 100\" evaluated by commit\n");
		stringBuilder.append("max: ").append(parsingOverheadStatistics.max()).append("\n");
		stringBuilder.append("mean: ").append(parsingOverheadStatistics.mean()).append("\n");
		stringBuilder.append("min: ").append(parsingOverheadStatistics.min()).append("\n");

		// The token element counts exist only when they were computed; otherwise every value would
		// be 0.
		if (computeAnalysisOverhead) {
			List<Double> analysisOverheadPercentages = CollectionUtils.map(
					commitStatistics,
					CommitStatistic::computeAnalysisOverheadPercentage
			);
			Stats analysisOverheadStatistics = Stats.of(analysisOverheadPercentages);
			stringBuilder.append("\n\n\"(Files without text changes that have TokenElementInfo changes" +
					" / all files that have TokenElementInfo changes) * 100\" evaluated by commit\n");
			stringBuilder.append("max: ").append(analysisOverheadStatistics.max()).append("\n");
			stringBuilder.append("mean: ").append(analysisOverheadStatistics.mean()).append("\n");
			stringBuilder.append("min: ").append(analysisOverheadStatistics.min()).append("\n");
		}
	}

	/**
	 * Opens the basic token element index as of this commit and as of its first parent, and
	 * returns the current paths whose entries were added or changed; paths deleted since the
	 * parent are not returned because only current entries are walked.
	 */
	private List<String> determineFilesWithBasicTokenElementChanges(ParentedCommitDescriptor commit) throws StorageException {
		BasicTokenElementIndex indexAtCommit =
				openProjectIndex(BasicTokenElementIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		CommitDescriptor parent = commit.getFirstParentCommit();
		// A root commit has nothing to compare against, so every path it holds counts as changed.
		if (parent == null) {
			return indexAtCommit.getAllUniformPaths();
		}

		BasicTokenElementIndex indexAtParent = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));

		PairList<String, BasicTokenElementInfo> currentEntries = indexAtCommit.getAllTokenElements();
		// Only the current paths are looked up in the parent index, which keeps the parent read to
		// the paths that can matter.
		return determineAddedOrChangedPaths(currentEntries, indexAtParent.getTokenElementsByPath(currentEntries.extractFirstList()));
	}

	/**
	 * Same comparison as for basic token elements, but over the token element index opened with
	 * the "content" argument, so differences in any stored token element data count, not just the
	 * basic ones.
	 */
	private List<String> determineFilesWithTokenElementChanges(ParentedCommitDescriptor commit) throws StorageException {
		TokenElementIndex indexAtCommit = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		CommitDescriptor parent = commit.getFirstParentCommit();
		if (parent == null) {
			return indexAtCommit.getAllUniformPaths();
		}

		TokenElementIndex indexAtParent = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(parent.getBranchName(), parent.getTimestamp()));

		PairList<String, TokenElementInfo> currentEntries = indexAtCommit.getAllTokenElements();
		return determineAddedOrChangedPaths(currentEntries,
				indexAtParent.getTokenElementsByUniformPath(currentEntries.extractFirstList()));
	}

	/**
	 * Lists the keys of currentEntries that are missing from parentEntries or whose value
	 * serializes to different bytes, in the order of currentEntries. Example: current {a→x, b→y,
	 * c→z} against parent {a→x, b→y'} gives [b, c].
	 */
	private static <T extends Serializable> List<String> determineAddedOrChangedPaths(PairList<String, T> currentEntries,
																					  Map<String, T> parentEntries) throws StorageException {
		List<String> addedOrChangedKeys = new ArrayList<>();
		for (Pair<String, T> entry : currentEntries) {
			if (!parentEntries.containsKey(entry.getFirst())) {
				addedOrChangedKeys.add(entry.getFirst());
				continue;
			}
			// An existing entry whose current basic info carries a hidden detail is never reported
			// as changed, whatever its bytes; new hidden entries are still reported by the check
			// above.
			if (entry.getSecond() instanceof BasicTokenElementInfo currentBasicTokenElementInfo &&
					currentBasicTokenElementInfo.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent()) {
				continue;
			}

			// Values are compared by their serialized bytes rather than by equals, so any field
			// that reaches the serialized form counts as a change.
			byte[] currentValue = StorageUtils.serialize(entry.getSecond());
			byte[] parentValue = StorageUtils.serialize(parentEntries.get(entry.getFirst()));
			if (!Arrays.equals(currentValue, parentValue)) {
				addedOrChangedKeys.add(entry.getFirst());
			}
		}

		return addedOrChangedKeys;
	}

	/**
	 * Holds the three per-commit counts; the commit is stored with them but is not read by the
	 * percentage methods.
	 */
	private static final class CommitStatistic {
		private final CommitDescriptor commit;

		private final int numberOfFilesWithContentChange;
		private final int numberOfFilesWithRequiredReparsing;
		private final int numberOfFilesWithTokenElementChange;

		private CommitStatistic(CommitDescriptor commit, int numberOfFilesWithContentChange,
								int numberOfFilesWithRequiredReparsing, int numberOfFilesWithTokenElementChange) {
			this.commit = commit;
			this.numberOfFilesWithContentChange = numberOfFilesWithContentChange;
			this.numberOfFilesWithRequiredReparsing = numberOfFilesWithRequiredReparsing;
			this.numberOfFilesWithTokenElementChange = numberOfFilesWithTokenElementChange;
		}

		/**
		 * Share of reparsed files that had no change of their own. Example: 9 changed and 3
		 * reparse-required gives 300.0 / 12 = 25.0. When no file changed, the result is 0.0 even
		 * if some files were reparse-required.
		 */
		private double computeParsingOverheadPercentage() {
			if (numberOfFilesWithContentChange == 0) {
				return 0.0;
			}
			return (100.0 * numberOfFilesWithRequiredReparsing) /
					(numberOfFilesWithRequiredReparsing + numberOfFilesWithContentChange);
		}

		private double computeAnalysisOverheadPercentage() {
			if (numberOfFilesWithTokenElementChange == 0) {
				return 0.0;
			}
			// Files whose token elements changed beyond those whose text changed. Example: 12
			// token element changes and 9 content changes give 3 × 100.0 / 12 = 25.0.
			int numberOfAdditionalAnalyzedFiles = numberOfFilesWithTokenElementChange - numberOfFilesWithContentChange;
			return (100.0 * numberOfAdditionalAnalyzedFiles) / numberOfFilesWithTokenElementChange;
		}
	}
}
