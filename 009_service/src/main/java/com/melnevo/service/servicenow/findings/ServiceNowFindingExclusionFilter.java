/*
 * Keeps the finding items whose exclusion info passes a predicate given at construction.
 * noApprovedFalsePositives fits that constructor and drops only items whose exclusion is an
 * approved false positive.
 */
package com.melnevo.service.servicenow.findings;

import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IServiceNowFindingItemFilter} for exclusion states.
 */
public class ServiceNowFindingExclusionFilter implements IServiceNowFindingItemFilter {

	private final Predicate<FindingBlacklistInfo> exclusionStateFilter;

	public ServiceNowFindingExclusionFilter(Predicate<FindingBlacklistInfo> exclusionStateFilter) {
		this.exclusionStateFilter = exclusionStateFilter;
	}

	@Override
	public List<ServiceNowFindingItem> apply(List<ServiceNowFindingItem> items) {
		// The predicate gets the item's blacklist info, which is null for items without exclusion
		// info, so any predicate used here has to accept null.
		return CollectionUtils.filter(items, result -> exclusionStateFilter.test(result.blacklistInfo()));
	}

	/** Returns true if the given exclusion state info has no approved false positive. */
	public static boolean noApprovedFalsePositives(@Nullable FindingBlacklistInfo exclusionStateInfo) {
		// A finding with no exclusion info at all is kept.
		if (exclusionStateInfo == null) {
			return true;
		}
		// For example, an approved false positive gives false and is filtered out, while a pending
		// false positive or an approved exclusion of another type gives true.
		return !(exclusionStateInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Approved) ||
				exclusionStateInfo.getType() != EFindingBlacklistType.FALSE_POSITIVE;
	}
}
