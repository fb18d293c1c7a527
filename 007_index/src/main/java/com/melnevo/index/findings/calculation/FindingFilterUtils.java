package com.melnevo.index.findings.calculation;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.user.User;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.IMelnevoIssueFindingLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class FindingFilterUtils {

	/**
	 * Performs the applying of different filters to the given findings. Every filter criteria which is set in
	 * {@link FindingsFilterSettings} results in an additional filtering step.
	 * 
	 * @param applyCategoryFilter
	 *            Whether to apply the {@code categories} parameter of the {@link FindingsFilterSettings} to filter for
	 *            findings whose category is in the given set of finding categories.
	 * @param filteredFindings
	 *            The findings as tracked between previous and {@code ts}.
	 */
	public static @NonNull ExtendedFindingsWithCount applyFindingFilter(UniformPath uniformPath,
			FindingsFilterSettings filterSettings, boolean applyCategoryFilter, CommitDescriptor ts,
			List<ExtendedTrackedFinding> filteredFindings, FindingsCalculationInfo calculationInfo, User user)
			throws StorageException, QueryCompilationException, QueryParsingException {

		IFindingsRetriever findingsRetriever = IFindingsRetriever
				.getFindingsRetriever(filterSettings.isOnlySpecItemFindings(), uniformPath.isNonCodePath(),
						ts.getBranchName(), calculationInfo);

		// 1) first filter findings by the specific item query as this can also be done on findings of unchanged files
		filteredFindings = applySpecItemQueryFilter(filterSettings, ts, filteredFindings, calculationInfo, user);

		// 2) second filter by issue query & affected files as this can be done for unchanged files
		filteredFindings = applyIssueQueryFilter(filterSettings, ts, filteredFindings, calculationInfo, user);

		// 3) use baseline and changed code filter
		filteredFindings = filterByBaseline(uniformPath, filteredFindings, filterSettings, calculationInfo, ts,
				findingsRetriever);

		// 4) next step, split by enabled categories and filter by blacklisting option (this is independent
		// of white listing, so if something is enabled and blacklisted it is removed in this step.)
		ExtendedFindingsWithCount findingsWithBlacklistCount = BasicFindingFilterUtils.filterFindings(filteredFindings,
				filterSettings, calculationInfo.projectStorageSystem(), applyCategoryFilter);

		// The counts returned later come from this step, before the rationale and qualified name
		// filters, so they may exceed the final list size.
		filteredFindings = findingsWithBlacklistCount.getFindings();

		// 5) filter for blacklist rationale
		filteredFindings = filterByBlacklistRationale(filteredFindings, filterSettings.getBlacklistRationaleFilter());

		// filter by an optional qualified name (returns all findings where one of the finding locations is on the same
		// or a directly subordinate QualifiedNameLocation).
		filteredFindings = filterFindingsByQualifiedName(filteredFindings, filterSettings);

		return new ExtendedFindingsWithCount(filteredFindings,
				findingsWithBlacklistCount.getNonBlacklistedFindingsCount(),
				findingsWithBlacklistCount.getToleratedFindingsCount(),
				findingsWithBlacklistCount.getFalsePositivesCount());
	}

	/**
	 * Filter the findings by the specified stored issue query. Filter by affected files.
	 */
	private static List<ExtendedTrackedFinding> applyIssueQueryFilter(FindingsFilterSettings filterSettings,
			CommitDescriptor ts, List<ExtendedTrackedFinding> filteredFindings, FindingsCalculationInfo calculationInfo,
			User user) throws StorageException, QueryCompilationException, QueryParsingException {
		// With neither a stored nor a custom issue query set, no path filtering happens at all.
		// Once either is set, findings outside the affected files are dropped, even when no issue
		// matched.
		if (StringUtils.isEmpty(filterSettings.getStoredIssueQuery()) && StringUtils
				.isEmpty(filterSettings.getCustomIssueQuery())) {
			return filteredFindings;
		}

		Set<MelnevoIssueId> matchedIssues = resolveIssues(filterSettings, ts, calculationInfo, user);

		List<CommitDescriptor> issueCommits = new ArrayList<>(getIssueCommits(ts, calculationInfo, matchedIssues));
		// get all code files changed by the commits of the matched issues
		Set<String> affectedPaths = AffectedFilesUtils
				.getAffectedCodeFiles(calculationInfo.projectStorageSystem(), issueCommits).stream()
				.map(TokenElementChurnInfo::getUniformPath).collect(Collectors.toSet());

		// keep only findings located in the affected files
		return filteredFindings.stream().filter(finding -> affectedPaths.contains(finding.getLocation().getUniformPath()))
				.toList();
	}

	private static Set<MelnevoIssueId> resolveIssues(FindingsFilterSettings filterSettings, CommitDescriptor ts,
			FindingsCalculationInfo calculationInfo, User user)
			throws StorageException, QueryCompilationException, QueryParsingException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(ts);
		Set<MelnevoIssueId> matchedIssues = new HashSet<>();

		if (!StringUtils.isEmpty(filterSettings.getStoredIssueQuery())) {
			StoredQueryDescriptor queryDescriptor = StoredQueryIndex
					.openIndex(calculationInfo.projectStorageSystem(), StoredQueryIndex.EStoredQueryType.ISSUE)
					.getQuery(filterSettings.getStoredIssueQuery())
					.orElseThrow(() -> new NotFoundException(
							"Could not find stored issue query: " + filterSettings.getStoredIssueQuery()));
			matchedIssues.addAll(queryIssues(calculationInfo, user, historyAccessOption, queryDescriptor.getQuery()));
		}

		if (!StringUtils.isEmpty(filterSettings.getCustomIssueQuery())) {
			// Results of the stored and custom queries are unioned, not intersected.
			matchedIssues.addAll(queryIssues(calculationInfo, user, historyAccessOption, filterSettings.getCustomIssueQuery()));
		}
		return matchedIssues;
	}

	private static Set<MelnevoIssueId> queryIssues(FindingsCalculationInfo calculationInfo, User user,
			HistoryAccessOption historyAccessOption, String query)
			throws StorageException, QueryCompilationException, QueryParsingException {
		return QueryableEntityUtils
				.performQueryWithEmptyHandling(query,
						calculationInfo.projectStorageSystem().openProjectIndex(IssueHistoryIndex.class, null),
						QueryableEntityUtils.QueryContext.ofTimestamp(calculationInfo.projectStorageSystem(),
								calculationInfo.indexLayer().openGlobalStorageSystem(), user,
								StoredQueryIndex.EStoredQueryType.ISSUE, historyAccessOption.getTimestampOrNow()))
				.stream().map(MelnevoIssueId::fromInternalId).collect(Collectors.toSet());
	}

	private static Set<CommitDescriptor> getIssueCommits(CommitDescriptor upperBoundary,
			FindingsCalculationInfo calculationInfo, Set<MelnevoIssueId> matchedIssues) throws StorageException {
		RepositoryCommitIssueMappingIndex commitMappingIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		var issueCommits = commitMappingIndex.getCommitsForIssues(new ArrayList<>(matchedIssues)).getValues().stream()
				.filter(commit -> commit.getTimestamp() <= upperBoundary.getTimestamp()).collect(Collectors.toSet());
		if (issueCommits.isEmpty()) {
			return Collections.emptySet();
		}

		// Scan the history from just before the earliest issue commit up to upperBoundary. Merge commits are skipped;
		// the remaining commits are stripped of their parents so that CommitDescriptor equality matches issueCommits.
		CommitDescriptorIndex commitDescriptorIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		Set<CommitDescriptor> result = new HashSet<>();
		// The scan starts one millisecond before the earliest issue commit so that commit itself
		// falls inside the range. If no timestamp is found it falls back to upperBoundary, but the
		// empty check above makes that unreachable.
		commitDescriptorIndex.getCommitHistoryCollector(upperBoundary).scanStartTimestamp(issueCommits.stream()
						.mapToLong(CommitDescriptor::getTimestamp).min().orElse(upperBoundary.getTimestamp()) - 1,
				(ParentedCommitDescriptor commit) -> {
					if (commit.isMergeCommit()) {
						return;
					}
					// Copying without parents makes equality match the parentless descriptors held
					// in issueCommits. Without the copy, contains would never match.
					CommitDescriptor unparantedCommit = new CommitDescriptor(commit);
					if (issueCommits.contains(unparantedCommit)) {
						result.add(unparantedCommit);
					}
				});
		return result;
	}

	/**
	 * Filter the given findings by a specified item query if the {@link FindingsFilterSettings#isOnlySpecItemFindings()}
	 * flag is set to true. Just returns the input otherwise.
	 */
	private static List<ExtendedTrackedFinding> applySpecItemQueryFilter(FindingsFilterSettings filterSettings,
			CommitDescriptor ts, List<ExtendedTrackedFinding> filteredFindings, FindingsCalculationInfo calculationInfo,
			User user) throws StorageException, QueryCompilationException, QueryParsingException {
		String specItemQuery = filterSettings.getSpecItemQuery();
		if (filterSettings.isOnlySpecItemFindings() && !StringUtils.isEmpty(specItemQuery)) {
			// Every finding is cast to IMelnevoIssueFindingLocation here. A finding with any
			// other location type throws ClassCastException.
			Set<String> idsForQueriedItems = new HashSet<>(getIdsForQueriedItems(specItemQuery, ts, calculationInfo, user));
			return filteredFindings.stream()
					.filter(trackedFinding -> idsForQueriedItems
							.contains(((IMelnevoIssueFindingLocation) trackedFinding.getLocation()).getIssueId()))
					.collect(Collectors.toList());
		}
		return filteredFindings;
	}

	private static List<String> getIdsForQueriedItems(String specItemQuery, CommitDescriptor ts,
			FindingsCalculationInfo calculationInfo, User user)
			throws StorageException, QueryCompilationException, QueryParsingException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(ts);
		SpecItemHistoryIndexAggregation specItemHistoryIndexAggregation = SpecItemHistoryIndexAggregation
				.of(calculationInfo.projectStorageSystem(), historyAccessOption);
		return QueryableEntityUtils.performQueryWithEmptyHandling(specItemQuery, specItemHistoryIndexAggregation,
				QueryableEntityUtils.QueryContext.ofTimestamp(calculationInfo.projectStorageSystem(),
						calculationInfo.indexLayer().openGlobalStorageSystem(), user,
						StoredQueryIndex.EStoredQueryType.SPEC_ITEM, historyAccessOption.getTimestampOrNow()));
	}

	private static List<ExtendedTrackedFinding> filterByBaseline(UniformPath uniformPath,
			List<ExtendedTrackedFinding> findings, FindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo, CommitDescriptor ts, IFindingsRetriever findingsRetriever)
			throws StorageException {
		long baselineTimestamp = filterSettings.getBaseline().resolve(calculationInfo.projectStorageSystem());
		// without a positive baseline timestamp no baseline filtering is done
		if (baselineTimestamp <= 0) {
			return findings;
		}
		List<ExtendedTrackedFinding> filteredFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> baselineRejected = new ArrayList<>();

		String branch = ts.getBranchName();
		splitFindingsByBaseline(uniformPath, findings, baselineTimestamp, branch, baselineRejected, filteredFindings,
				findingsRetriever);

		boolean includeChangedCodeFindings = filterSettings.isIncludeChangedCodeFindings();
		boolean onlyChangedCodeFindings = filterSettings.isOnlyChangedCodeFindings();
		if (!includeChangedCodeFindings && !onlyChangedCodeFindings) {
			return filteredFindings;
		}

		List<ExtendedTrackedFinding> findingsInChangedCode = findingsRetriever
				.getFindingsInChangedCode(baselineTimestamp, ts, baselineRejected);
		// includeChangedCodeFindings wins when both flags are set: new findings plus changed-code
		// findings. With only onlyChangedCodeFindings set, the new findings are discarded.
		if (includeChangedCodeFindings) {
			filteredFindings.addAll(findingsInChangedCode);
		} else {
			filteredFindings = findingsInChangedCode;
		}
		return filteredFindings;
	}

	private static void splitFindingsByBaseline(UniformPath uniformPath, List<ExtendedTrackedFinding> findings,
			long baselineTimestamp, String branch, List<ExtendedTrackedFinding> baselineRejected,
			List<ExtendedTrackedFinding> baselinedFindings, IFindingsRetriever findingsRetriever)
			throws StorageException {
		Set<String> findingsAtBaseline = findingsRetriever
				.getFindingIds(uniformPath.toString(), new CommitDescriptor(branch, baselineTimestamp));
		for (ExtendedTrackedFinding finding : findings) {
			// we need to make sure that potential "reborn" Findings are not lost in between as reborn will be tracked as
			// birth after the baseline timestamp but the baseline would contain the finding. In this case the "reborn"
			// finding will be added to baselineRejected findings.
			boolean isReincarnatedFinding = findingsAtBaseline.contains(finding.getId());
			// A finding passes the baseline only if it was born after the baseline and was not
			// already present at the baseline commit. A birth exactly at the baseline timestamp
			// counts as rejected.
			if (finding.getBirthCommit().getTimestamp() > baselineTimestamp && !isReincarnatedFinding) {
				baselinedFindings.add(finding);
			} else {
				baselineRejected.add(finding);
			}
		}
	}

	/**
	 * Filter for findings blacklisted by a rationale matching the given regular expression
	 */
	private static List<ExtendedTrackedFinding> filterByBlacklistRationale(List<ExtendedTrackedFinding> findings,
			Pattern rationale) {

		if (rationale == null) {
			return findings;
		}

		return CollectionUtils
				.filter(findings, finding -> rationale
						.matcher(finding.getBlacklistInfo().map(FindingBlacklistInfo::getRationale).orElse("")).find());
	}

	private static List<ExtendedTrackedFinding> filterFindingsByQualifiedName(List<ExtendedTrackedFinding> findings,
			FindingsFilterSettings findingsFilterSettings) {
		String targetLayerQualifiedName = findingsFilterSettings.getQualifiedName();
		if (StringUtils.isEmpty(targetLayerQualifiedName)) {
			return findings;
		}

		List<ExtendedTrackedFinding> selectedFindings = new ArrayList<>();
		for (ExtendedTrackedFinding finding : findings) {
			if (isFindingRelevantForQualifiedNameView(targetLayerQualifiedName, finding)) {
				selectedFindings.add(finding);
			}
		}
		return selectedFindings;
	}

	/**
	 * Tests whether any of the finding locations contained in the given finding is a qualified name location that is
	 * either on the same hierarchy level as the target qualified name or directly below the targetQualifiedName in the
	 * sense that the finding belongs directly to the content of that block but is not contained further down the
	 * hierarchy.
	 */
	private static boolean isFindingRelevantForQualifiedNameView(String targetQualifiedName, TrackedFinding finding) {
		// Secondary locations are considered only when the primary location is itself a
		// QualifiedNameLocation.
		if (finding.getLocation() instanceof QualifiedNameLocation) {
			if (isQualifiedNameLocationAtOrDirectlyBelowTargetLocation(finding.getLocation(), targetQualifiedName)) {
				return true;
			}
			for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
				if (isQualifiedNameLocationAtOrDirectlyBelowTargetLocation(secondaryLocation, targetQualifiedName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Test whether a given qualified name location is either on the same hierarchy level as the target qualified name
	 * or directly below the targetQualifiedName in the sense that the finding belongs directly to the content of that
	 * block but is not contained further down the hierarchy.
	 */
	private static boolean isQualifiedNameLocationAtOrDirectlyBelowTargetLocation(ElementLocation location,
			String targetQualifiedName) {
		if (location instanceof QualifiedNameLocation qualifiedNameLocation) {
			String findingLocationQualifiedName = qualifiedNameLocation.getQualifiedName();
			if (targetQualifiedName.equals(findingLocationQualifiedName)) {
				return true;
			}

			// Prefix test on the raw string. With target "a/b", the location "a/b/c" has suffix
			// "/c", which holds one slash and so counts as directly below. "a/b/c/d" has two
			// slashes and is rejected. A location such as "a/bc/d" also has one slash in its
			// suffix "c/d" and is accepted.
			if (findingLocationQualifiedName.startsWith(targetQualifiedName)) {
				String suffix = findingLocationQualifiedName.substring(targetQualifiedName.length());
				int numberOfSubBlocks = StringUtils.countCharacter(suffix, '/');
				return numberOfSubBlocks == 1;
			}

			return false;
		}
		return false;
	}

}
