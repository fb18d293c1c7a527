/*
 * Collapses violation items that share a violation id into one item each, keeping the item whose
 * severity ranks highest. apply first groups the items by id in a ListMap, then reduces each group
 * with the severity comparator, so the result holds one entry per distinct id.
 */
package com.melnevo.service.servicenow.software_composition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.ListMap;

public class ServiceNowViolationDeduplicationFilter implements IServiceNowViolationItemFilter {

	/** Lists severities in ascending precedence */
	private static final List<String> SEVERITY_PRECEDENCE = List.of("Unknown", "Low", "Medium", "High", "Critical");
	/**
	 * Compares two violation items by their precedence according to {@link #SEVERITY_PRECEDENCE}. Falls back to
	 * {@link #SEVERITY_PRECEDENCE}'s "Unknown" for non-existent severities.
	 */
	private static final Comparator<ServiceNowViolationItem> SEVERITY_COMPARATOR = Comparator.comparingInt(item -> {
		// The match is exact and case-sensitive, so for example "High" ranks 3 and "Critical"
		// ranks 4, while "high" or "Severe" are not found.
		var index = SEVERITY_PRECEDENCE.indexOf(item.violation().severity);
		if (index == -1) {
			// Unlisted severities rank 0, tying with "Unknown" below every listed severity.
			return 0;
		}
		return index;
	});

	@Override
	public List<ServiceNowViolationItem> apply(List<ServiceNowViolationItem> items) {
		var itemsByViolationId = groupByViolationId(items);
		return deduplicateViolationGroups(itemsByViolationId);
	}

	private static ListMap<String, ServiceNowViolationItem> groupByViolationId(List<ServiceNowViolationItem> items) {
		ListMap<String, ServiceNowViolationItem> itemsById = new ListMap<>();
		for (var item : items) {
			itemsById.add(item.violation().getId(), item);
		}
		return itemsById;
	}

	private static List<ServiceNowViolationItem> deduplicateViolationGroups(
			ListMap<String, ServiceNowViolationItem> itemsByViolationId) {
		var deduplicatedViolations = new ArrayList<ServiceNowViolationItem>();
		for (var entry : itemsByViolationId.entrySet()) {
			var items = entry.getValue();
			deduplicatedViolations.add(selectHighestSeverityItem(items));
		}
		return deduplicatedViolations;
	}

	private static ServiceNowViolationItem selectHighestSeverityItem(List<ServiceNowViolationItem> items) {
		// The fallback to the first item only runs when the group is empty, since max returns a
		// value for any non-empty list.
		return items.stream().max(SEVERITY_COMPARATOR).orElseGet(items::getFirst);
	}
}
