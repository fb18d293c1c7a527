/*
 * Sorts the findings of a delta or churn list into groups for a merge request vote: relevant,
 * excluded by path pattern, tolerated, false positive and pending. Both public entry points pass
 * getter references to one generic method. That method gathers every finding into a ListMap keyed
 * by category, then splits it into a relevant delta, an excluded delta and three blacklist lists.
 * Added and changed-code findings are checked for path exclusion and then for blacklist state.
 * Removed findings are only checked for path exclusion.
 */
package com.melnevo.index.merge_request;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.jspecify.annotations.NullMarked;

/**
 * Categorizes findings of a {@link FindingDelta} or {@link FindingChurnList} based on the matched include/exclude
 * patterns and blacklist information.
 */
@NullMarked
public class MergeRequestFindingsCategorizer {

	/** Index that contains all tolerations and false positives */
	private final FindingBlacklistIndex blacklistIndex;

	/** Patterns that define findings to be included or excluded from a merge request vote */
	private final IncludeExcludeAntPatternSupport voteIncludeExcludePattern;

	public MergeRequestFindingsCategorizer(FindingBlacklistIndex blacklistIndex,
										   IncludeExcludeAntPatternSupport voteIncludeExcludePattern) {
		this.blacklistIndex = blacklistIndex;
		this.voteIncludeExcludePattern = voteIncludeExcludePattern;
	}

	/** Categorizes findings according to which merge request finding category they are part of. */
	public FindingDeltaWithExclusions categorizeFindings(FindingDelta delta) throws StorageException {
		return categorizeFindings(delta, FindingDelta::getAddedFindings,
				FindingDelta::getFindingsInChangedCode, FindingDelta::getRemovedFindings);
	}

	/**
	 * See {@link #categorizeFindings(FindingDelta)}.
	 */
	public FindingDeltaWithExclusions categorizeFindings(FindingChurnList findingChurnList) throws StorageException {
		return categorizeFindings(findingChurnList, FindingChurnList::getAddedFindings,
				FindingChurnList::getFindingsInChangedCode, FindingChurnList::getRemovedFindings);
	}

	/**
	 * Each extractor is applied once to the same container. Its list goes through the matching
	 * categorizer, and the partial maps are merged into one map. A finding therefore appears in
	 * exactly one category per list it came from.
	 */
	private <T> FindingDeltaWithExclusions categorizeFindings(T findingsContainer,
															  FindingsExtractor<T> addedFindingsExtractor,
															  FindingsExtractor<T> changedCodeFindingsExtractor,
															  FindingsExtractor<T> removedFindingsExtractor)
			throws StorageException {
		ListMap<EFindingCategory, TrackedFinding> categorizedFindings = new ListMap<>();
		categorizedFindings.addAll(
				categorizeWithFlaggedFindings(addedFindingsExtractor.apply(findingsContainer),
						EFindingCategory.ADDED));
		categorizedFindings.addAll(
				categorizeWithFlaggedFindings(changedCodeFindingsExtractor.apply(findingsContainer),
						EFindingCategory.CHANGED_CODE));
		categorizedFindings.addAll(categorizeRemovedFindings(removedFindingsExtractor.apply(findingsContainer)));

		// getCollectionOrEmpty yields an empty collection for any category that got no findings,
		// so each delta and list is non-null even when the input is empty. Removed findings never
		// land in TOLERATED, FALSE_POSITIVE or PENDING, so those lists only hold added or
		// changed-code findings.
		FindingDelta relevant = FindingDelta.create(categorizedFindings.getCollectionOrEmpty(EFindingCategory.ADDED),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.CHANGED_CODE),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.REMOVED));
		FindingDelta excluded = FindingDelta.create(
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.EXCLUDED_ADDED),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.EXCLUDED_CHANGED_CODE),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.EXCLUDED_REMOVED));

		return new FindingDeltaWithExclusions(relevant, excluded,
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.TOLERATED),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.FALSE_POSITIVE),
				categorizedFindings.getCollectionOrEmpty(EFindingCategory.PENDING));
	}

	/**
	 * This method takes findings add/in changed and creates a {@link ListMap} from their relevant categories to the
	 * respective
	 * findings. Beforehand this method determines whether a finding is flagged or not by performing a
	 * {@link FindingBlacklistIndex#getBlacklistInfos}
	 * Call
	 * and then adjusts its relevant category based on the approval states.
	 */
	private ListMap<EFindingCategory, TrackedFinding> categorizeWithFlaggedFindings(List<TrackedFinding> findings,
																					EFindingCategory relevantFindingsCategory)
			throws StorageException {
		// All IDs are looked up in one batch call. Null entries are dropped, so findings without
		// blacklist info are simply absent from the map. Collectors.toMap throws
		// IllegalStateException if two infos share a finding ID.
		Map<String, FindingBlacklistInfo> flaggingInfo =
				blacklistIndex.getBlacklistInfos(CollectionUtils.map(findings, TrackedFinding::getId)).stream()
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));
		// The key of each finding is its computed category and the value is the finding itself, so
		// input order is kept within a category.
		return findings.stream()
				.collect(ListMapCollector.collect(finding -> categorizeFinding(finding, relevantFindingsCategory,
						flaggingInfo), Function.identity()));
	}

	/**
	 * Categorizes the removed findings into excluded and relevant ones.
	 */
	private ListMap<EFindingCategory, TrackedFinding> categorizeRemovedFindings(List<TrackedFinding> findings) {
		// Blacklist state is not consulted here. A removed finding on an included path stays
		// REMOVED even if it was tolerated or marked false positive.
		return findings.stream()
				.collect(ListMapCollector.collect(finding -> isPathExcluded(finding, voteIncludeExcludePattern) ?
								EFindingCategory.EXCLUDED_REMOVED : EFindingCategory.REMOVED,
						Function.identity()));
	}

	private EFindingCategory categorizeFinding(
			TrackedFinding finding,
			EFindingCategory relevantFindingsCategory,
			Map<String, FindingBlacklistInfo> flaggingInfos) {

		// The path check runs before the blacklist lookup. A flagged finding on an excluded path
		// is therefore counted as excluded, not as tolerated, false positive or pending.
		if (isPathExcluded(finding, voteIncludeExcludePattern)) {
			return switch (relevantFindingsCategory) {
				case ADDED -> EFindingCategory.EXCLUDED_ADDED;
				case CHANGED_CODE -> EFindingCategory.EXCLUDED_CHANGED_CODE;
				// Only ADDED and CHANGED_CODE are passed in by categorizeWithFlaggedFindings, so
				// this branch is reached only if a new caller passes another category.
				default -> throw new IllegalArgumentException("Unexpected category: " + relevantFindingsCategory);
			};
		}

		if (flaggingInfos.containsKey(finding.getId())) {
			FindingBlacklistInfo flaggingInfo = flaggingInfos.get(finding.getId());
			// An unresolved approval makes the finding PENDING whatever its blacklist type is. For
			// example, an unapproved toleration is pending, not tolerated.
			if (!flaggingInfo.getApprovalState().resolved()) {
				return EFindingCategory.PENDING;
			}
			return switch (flaggingInfo.getType()) {
				case TOLERATION -> EFindingCategory.TOLERATED;
				case FALSE_POSITIVE -> EFindingCategory.FALSE_POSITIVE;
			};
		}

		// A finding that is on an included path and has no blacklist info keeps the category it
		// was given, ADDED or CHANGED_CODE.
		return relevantFindingsCategory;
	}

	private static boolean isPathExcluded(TrackedFinding finding,
										  IncludeExcludeAntPatternSupport voteIncludeExcludePattern) {
		// A path counts as excluded whenever the vote pattern does not report its uniform path as
		// included.
		return !voteIncludeExcludePattern.isIncluded(finding.getLocation().getUniformPath());
	}

	/** The categories a finding of a merge request can be sorted into. */
	@SuppressWarnings("unused")
	private enum EFindingCategory {
		ADDED, REMOVED, CHANGED_CODE, TOLERATED, FALSE_POSITIVE, PENDING, EXCLUDED_ADDED, EXCLUDED_CHANGED_CODE, EXCLUDED_REMOVED
	}

	/**
	 * A named subtype of Function lets the getter references of both container types be passed to
	 * the generic categorizer.
	 */
	@FunctionalInterface
	private interface FindingsExtractor<T> extends Function<T, List<TrackedFinding>> {
	}
}
