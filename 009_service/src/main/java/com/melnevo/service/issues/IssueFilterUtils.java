package com.melnevo.service.issues;

import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.wia.MelnevoIssue;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;

/**
 * Contains constants and utility methods for sorting and paginating issues.
 */
public class IssueFilterUtils {
	/** Query parameter key for the query string of issue filters. */
	public static final String QUERY_PARAMETER = "query";

	/** Query parameter key for the test gap filter value. */
	public static final String TGA_FILTER_PARAMETER = "tga-filter";

	/** Field name for changed methods count. */
	public static final String CHANGED_METHODS_COUNT = "changed-methods-count";

	/** Field name for test gap ratio. */
	public static final String TEST_GAP_RATIO = "test-gap-ratio";

	/** Field name for number of test gaps. */
	public static final String NUMBER_OF_TEST_GAPS = "number-of-test-gaps";


	/** Applies sorting and pagination to the given list of issues. */
	public static <T extends MelnevoIssue> List<T> applyFiltersAndPagination(List<T> issues,
																			   SortAndPaginationOptions parameters,
																			   IKeyedObjectDescriber<? super T> describer) {

		// Test gap fields get dedicated comparators; every other field falls back to the
		// describer's value comparator, which may also be null for unknown fields.
		Function<String, Comparator<T>> comparatorProvider = sortBy -> {
			Comparator<T> comparator = getComparatorForField(sortBy);
			if (comparator == null) {
				Comparator<T> tmp = describer.getValueComparator(sortBy);
				comparator = tmp;
			}
			return comparator;
		};

		return parameters.sortAndPaginate(issues, comparatorProvider);
	}

	/**
	 * Returns null when the field is not one of the test gap fields. These comparators cast to
	 * MelnevoIssueWithTgaInfo, so they only work on lists of that type. Ties are broken by issue
	 * ID so the order is deterministic across pages.
	 */
	private static <T extends MelnevoIssue> Comparator<T> getComparatorForField(String sortBy) {
		if (CHANGED_METHODS_COUNT.equalsIgnoreCase(sortBy)) {
			return Comparator.<T>comparingInt(issue -> ((MelnevoIssueWithTgaInfo) issue).getTgaSummary().getTotalStates())
					.thenComparing(issue -> issue.getId().getInternalId());
		}
		if (TEST_GAP_RATIO.equalsIgnoreCase(sortBy)) {
			return Comparator.comparing((T issue) -> ((MelnevoIssueWithTgaInfo) issue).getTgaSummary())
					.thenComparing(issue -> issue.getId().getInternalId());
		}
		if (NUMBER_OF_TEST_GAPS.equalsIgnoreCase(sortBy)) {
			return Comparator.<T>comparingInt(
							issue -> ((MelnevoIssueWithTgaInfo) issue).getTgaSummary().getNumberOfTestGaps())
					.thenComparing(issue -> issue.getId().getInternalId());
		}
		return null;
	}


}
