package com.melnevo.service.servicenow.findings;

import java.util.List;

/**
 * A filter for {@link ServiceNowFindingItem}s.
 */
@FunctionalInterface
public interface IServiceNowFindingItemFilter {

	/** Applies the filter to the given list of items. */
	List<ServiceNowFindingItem> apply(List<ServiceNowFindingItem> items);
}
