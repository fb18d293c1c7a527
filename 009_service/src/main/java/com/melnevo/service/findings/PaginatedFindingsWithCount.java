package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.wia.SpecItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * All information to be returned to the caller of a paginated findings endpoint (which can return only a subset of
 * the findings) in one place.
 */
public record PaginatedFindingsWithCount(
	@JsonProperty("findings") List<ExtendedTrackedFinding> findings,
	@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
	@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
	@JsonProperty("falsePositivesCount") int falsePositivesCount,
	@JsonProperty("referencedSpecItems") Map<String, SpecItem> referencedSpecItems,
	@JsonProperty("nextStartIndex") @Nullable Integer nextStartIndex,
	@JsonProperty("resultSize") int resultSize,
	@JsonProperty("hasFindingsWithTasks") boolean hasFindingsWithTasks,
	@JsonProperty("commonProperties") List<String> commonProperties
) {

	static private final String REFERENCED_SPEC_ITEMS_PROPERTY = "referencedSpecItems";

	/** Creates the result from the counted findings, all filtered findings and the findings of the returned page. */
	public static PaginatedFindingsWithCount from(ExtendedFindingsWithCount findingsWithCount,
										   List<ExtendedTrackedFinding> allFindings,
										   List<ExtendedTrackedFinding> paginatedFindingsWithTask,
										   Map<String, SpecItem> referencedSpecItems,
										   @Nullable Integer nextStartIndex) {
		boolean hasFindingsWithTasks = allFindings.stream().anyMatch(f -> f.getNumberOfTasks() > 0);
		List<String> commonProperties = getCommonFindingProperties(allFindings);

		return new PaginatedFindingsWithCount(
			paginatedFindingsWithTask,
			findingsWithCount.getNonBlacklistedFindingsCount(),
			findingsWithCount.getToleratedFindingsCount(),
			findingsWithCount.getFalsePositivesCount(),
			referencedSpecItems,
			nextStartIndex,
			allFindings.size(),
			hasFindingsWithTasks,
			commonProperties
		);
	}

	/**
	 * Finds all property keys that appear in every given finding.
	 *
	 * @param findings the findings to search for common property keys
	 * @return a sorted list of all keys that occur in every finding
	 */
	private static List<String> getCommonFindingProperties(List<ExtendedTrackedFinding> findings) {

		if (findings.isEmpty()) {
			return List.of();
		}

		Set<String> properties = Set.copyOf(findings.get(0).getProperties().keySet());

		for (ExtendedTrackedFinding finding : findings) {
			properties = CollectionUtils.intersectionSet(properties, finding.getProperties().keySet());
		}

		return CollectionUtils.sort(properties);
	}
}
