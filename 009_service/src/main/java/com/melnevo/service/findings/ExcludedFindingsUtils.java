/*
 * Gathers the findings flagged as tolerated or false positive between the two commits of a time
 * range, keeps those under one path, and sorts them into four filtered lists.
 * getExcludedFindingsDelta first loads the flag records from FlaggedFindingsService into a map
 * keyed by finding id. retrieveFilteredExcludedFindings uses that map to load the findings and
 * drop those outside the path, using the predicate from isIncludedInTree. The result is extended
 * with the flag records, split by exclusion type and approval state, and each of the four lists is
 * filtered with the caller's settings.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.EPendingExclusionOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.TimeRange;

import jakarta.ws.rs.container.ResourceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for handling and processing excluded findings
 */
public final class ExcludedFindingsUtils {

	/**
	 * Get the excluded findings, both resolved or pending, and categorized as either falsePositive or toleration, for
	 * the given directory, timespan and filter settings.
	 */
	public static ExcludedFindingsDelta getExcludedFindingsDelta(@Nullable String mergeBaseKey, UniformPath uniformPath,
																 TimeRange timeRange, BasicFindingsFilterSettings filterSettings, ResourceContext resourceContext,
																 FindingsCalculationInfo calculationInfo) throws StorageException {
		// Collectors.toMap without a merge function throws IllegalStateException if two flag
		// records share a finding id. The map is used twice: its keys drive the finding lookup,
		// and its values are attached to the findings afterwards.
		Map<String, FindingBlacklistInfo> excludedFindingInfos =
				resourceContext.getResource(FlaggedFindingsService.class)
						.getFlaggedFindings(mergeBaseKey, timeRange.start().toUnresolvedCommitDescriptor(),
								timeRange.end().toUnresolvedCommitDescriptor(),
								filterSettings.isOnlySpecItemFindings()).stream()
						.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId,
								Function.identity()));

		List<TrackedFinding> excludedFindings =
				retrieveFilteredExcludedFindings(excludedFindingInfos, mergeBaseKey, filterSettings.isOnlySpecItemFindings(),
						uniformPath, timeRange, calculationInfo);

		// Attaching the flag records here is what lets distributeExcludedFindingByType read each
		// finding's exclusion type and approval state.
		List<ExtendedTrackedFinding> extendedExcludedFindings =
				ExtendedTrackedFindingUtils.fromTrackedFindings(excludedFindings, calculationInfo, excludedFindingInfos);

		// The four lists start empty and are filled only by the call below; a finding lands in at
		// most one of them.
		List<ExtendedTrackedFinding> toleratedFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> pendingToleratedFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> falsePositiveFindings = new ArrayList<>();
		List<ExtendedTrackedFinding> pendingFalsePositiveFindings = new ArrayList<>();
		distributeExcludedFindingsByType(extendedExcludedFindings, toleratedFindings,
				pendingToleratedFindings, falsePositiveFindings, pendingFalsePositiveFindings);

		// Every finding in the four lists carries an exclusion, so both exclusion options are set
		// to ALL before filtering while the other settings still apply. The setters act on the
		// settings object passed in, so the caller sees these options after the call.
		filterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		filterSettings.setPendingExclusionOption(EPendingExclusionOption.ALL);

		FilteredFindingsList filteredTolerated =
				BasicFindingFilterUtils.filterFindings(toleratedFindings, filterSettings, calculationInfo);
		FilteredFindingsList filteredPendingTolerated =
				BasicFindingFilterUtils.filterFindings(pendingToleratedFindings, filterSettings, calculationInfo);
		FilteredFindingsList filteredFalsePositiveFindings =
				BasicFindingFilterUtils.filterFindings(falsePositiveFindings, filterSettings, calculationInfo);
		FilteredFindingsList filteredPendingFalsePositiveFindings =
				BasicFindingFilterUtils.filterFindings(pendingFalsePositiveFindings, filterSettings, calculationInfo);

		return new ExcludedFindingsDelta(filteredTolerated, filteredPendingTolerated, filteredFalsePositiveFindings,
				filteredPendingFalsePositiveFindings);
	}

	/**
	 * Retrieve the filtered list of excluded findings for the given uniform path and time range.
	 */
	private static List<TrackedFinding> retrieveFilteredExcludedFindings(Map<String, FindingBlacklistInfo> findingBlacklistInfos,
																		 String mergeBaseKey, boolean onlySpecItemFindings, UniformPath uniformPath, TimeRange resolvedRange,
																		 FindingsCalculationInfo calculationInfo) throws StorageException {
		// The keys are copied into a list because the retriever takes a list of ids.
		List<String> flaggedFindingIds = new ArrayList<>(findingBlacklistInfos.keySet());

		// This first retriever reads from the branch of the range's end commit.
		IFindingsRetriever findingsRetriever =
				IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false, resolvedRange.end().getBranchName(), calculationInfo);
		// The retriever's result may contain null entries, and they are removed here.
		List<TrackedFinding> flaggedFindings =
				CollectionUtils.filter(findingsRetriever.getFindings(flaggedFindingIds, resolvedRange.end()),
						Objects::nonNull);

		// With a merge base key, ids not found at the end commit are looked up again at the start
		// commit on its own branch. For example, if ids a, b and c are flagged and only a and b
		// are found at the end, only c is requested at the start, so no finding is added twice.
		if (mergeBaseKey != null) {
			findingsRetriever =
					IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false, resolvedRange.start().getBranchName(), calculationInfo);

			Set<String> remainingFindingIds = CollectionUtils.differenceSet(flaggedFindingIds,
					CollectionUtils.map(flaggedFindings, TrackedFinding::getId));
			flaggedFindings.addAll(CollectionUtils.filter(
					findingsRetriever.getFindings(new ArrayList<>(remainingFindingIds), resolvedRange.start()),
					Objects::nonNull));
		}

		// The predicate is built once and reused for each finding. Each finding's location path is
		// converted to this UniformPath type before it is tested.
		Predicate<UniformPath> pathPredicate = isIncludedInTree(uniformPath, resolvedRange, calculationInfo);
		return flaggedFindings.stream()
				.filter(finding -> pathPredicate.test(
						UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath())))
				.toList();
	}

	/**
	 * CODE and SPEC_ITEM paths are used as they are. CODE_SCOPES and ARCHITECTURE paths are
	 * resolved to code paths by reading storage at the range's end commit. All other path types
	 * throw IllegalArgumentException, so callers must pass one of the four accepted types.
	 */
	private static Predicate<UniformPath> isIncludedInTree(UniformPath uniformPath, TimeRange resolvedRange,
														   FindingsCalculationInfo calculationInfo) throws StorageException {
		Set<UniformPath> resolvedPaths;
		resolvedPaths = switch (uniformPath.getType()) {
			case CODE, SPEC_ITEM -> Set.of(uniformPath);
			case CODE_SCOPES, ARCHITECTURE -> VirtualCodePathUtils.resolveToCodePaths(uniformPath,
					calculationInfo.projectStorageSystem(), HistoryAccessOption.readCommit(resolvedRange.end()));
			case TEST_IMPLEMENTATION, TEST_EXECUTION, ISSUE_ITEM, NON_CODE, TEST_QUERY, ISSUE_QUERY,
				 SPEC_ITEM_QUERY, EXECUTION_UNIT ->
					throw new IllegalArgumentException("Cannot retrieve findings for path: " + uniformPath);
		};

		return VirtualCodePathUtils.isIncludedInTree(resolvedPaths);
	}

	/**
	 * Distribute the given list of flagged findings into the corresponding lists based on their type and associated
	 * blacklist information.
	 */
	private static void distributeExcludedFindingsByType(List<ExtendedTrackedFinding> flaggedFindings, List<ExtendedTrackedFinding> toleratedFindings, List<ExtendedTrackedFinding> pendingToleratedFindings, List<ExtendedTrackedFinding> falsePositiveFindings, List<ExtendedTrackedFinding> pendingFalsePositiveFindings) {
		// The order of the output lists follows the input order, because each finding is appended
		// as it is met.
		for (ExtendedTrackedFinding extendedFlaggedFinding : flaggedFindings) {
			distributeExcludedFindingByType(extendedFlaggedFinding, toleratedFindings, pendingToleratedFindings,
					falsePositiveFindings, pendingFalsePositiveFindings);
		}
	}

	/**
	 * Distribute a single excluded finding into the corresponding list based on its type and associated blacklist
	 * information.
	 */
	private static void distributeExcludedFindingByType(ExtendedTrackedFinding finding, List<ExtendedTrackedFinding> toleratedFindings, List<ExtendedTrackedFinding> pendingToleratedFindings, List<ExtendedTrackedFinding> falsePositiveFindings, List<ExtendedTrackedFinding> pendingFalsePositiveFindings) {

		// A finding with no flag record, or with a record that has no type, is skipped and ends up
		// in none of the four lists.
		if (finding.getBlacklistInfo().map(FindingBlacklistInfo::getType).isEmpty()) {
			// no blacklisting information available -> no exclusion at all!
			return;
		}

		FindingBlacklistInfo findingBlacklistInfo = finding.getBlacklistInfo().get();
		// The switch lists both exclusion types and yields the target list. The approval state
		// then picks between the resolved and the pending variant.
		List<ExtendedTrackedFinding> targetList = switch (findingBlacklistInfo.getType()) {
			case TOLERATION ->
					selectResolvedOrPending(findingBlacklistInfo.getApprovalState(), toleratedFindings,
							pendingToleratedFindings);
			case FALSE_POSITIVE ->
					selectResolvedOrPending(findingBlacklistInfo.getApprovalState(), falsePositiveFindings,
							pendingFalsePositiveFindings);
		};

		targetList.add(finding);
	}

	private static List<ExtendedTrackedFinding> selectResolvedOrPending(FindingBlacklistInfo.IApprovalState approvalState, List<ExtendedTrackedFinding> resolved, List<ExtendedTrackedFinding> pending) {
		// Only a state whose resolved() is true goes to the resolved list; every other state
		// counts as pending.
		if (approvalState.resolved()) {
			return resolved;
		}

		return pending;
	}

	/**
	 * The excluded findings, split into tolerations and false positives, each either resolved or pending.
	 */
	public record ExcludedFindingsDelta(
			/** The resolved tolerated findings. */
			FilteredFindingsList toleratedFindings,

			/** The tolerated findings that are still pending. */
			FilteredFindingsList pendingToleratedFindings,

			/** The resolved false positive findings. */
			FilteredFindingsList falsePositiveFindings,

			/** The false positive findings that are still pending. */
			FilteredFindingsList pendingFalsePositiveFindings) {
	}

	/**
	 * Throwing here blocks instantiation even through reflection, since the class only holds
	 * static helpers.
	 */
	private ExcludedFindingsUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
