/*
 * Sorts a list of findings in place by a named key. If the name matches an ESortProperty constant,
 * ignoring case, that constant's comparator is used. Any other name is looked up in each finding's
 * property map. Descending order comes from sorting ascending and then reversing the whole list,
 * so findings that tie also appear in reversed order.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.ESortOrder;
import com.melnevo.service.findings.options.ESortProperty;
import com.melnevo.service.findings.options.FindingSortOptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for sorting lists of findings.
 */
public class FindingsSortUtils {

	/**
	 * Sorts the list of filtered findings based on the specified sorting options. If no sorting property is provided,
	 * the list remains unsorted.
	 */
	protected static void sortFindings(List<ExtendedTrackedFinding> filteredFindings, FindingSortOptions sortOptions) {
		// An empty sort key returns before anything else runs, so the descending flag is ignored
		// too and the caller's order stays exactly as given.
		if (StringUtils.isEmpty(sortOptions.getSortBy())) {
			return;
		}

		String sortBy = sortOptions.getSortBy();

		// A name that matches no enum constant is not an error. It is treated as the key of a
		// free-form finding property.
		ESortProperty sortProperty = EnumUtils.valueOfIgnoreCase(ESortProperty.class, sortBy);

		Comparator<ExtendedTrackedFinding> comparator;
		if (sortProperty != null) {
			comparator = sortProperty.createComparator();
		} else {
			comparator = createPropertyComparator(sortBy);
		}

		// Sorts the caller's list in place, so the list passed in must be modifiable.
		filteredFindings.sort(comparator);

		// Reversal happens after an ascending sort, so every comparator here only ever has to
		// define ascending order.
		if (sortOptions.getSortOrder() == ESortOrder.DESCENDING) {
			Collections.reverse(filteredFindings);
		}
	}

	/**
	 * Creates a comparator for sorting findings based on a specific property.
	 */
	private static Comparator<ExtendedTrackedFinding> createPropertyComparator(String sortBy) {
		// Orders findings by their values for the given property key. Findings whose value is not
		// Comparable come before those whose value is. Equal values fall back to the findings' own
		// compareTo, so the order stays deterministic.
		return (f1, f2) -> {
			Object v1 = f1.getProperties().get(sortBy);
			Object v2 = f2.getProperties().get(sortBy);

			if (v1 instanceof Comparable && v2 instanceof Comparable) {
				int result;
				// When both values are strings, NumbersAwareStringComparator compares them instead
				// of String.compareTo.
				if (v1 instanceof String && v2 instanceof String) {
					result = NumbersAwareStringComparator.INSTANCE.compare((String) v1, (String) v2);
				} else {
					// Other values compare through v1's compareTo. This works only when v1's type
					// accepts v2's type as an argument.
					@SuppressWarnings("unchecked")
					Comparable<Object> comparable = (Comparable<Object>) v1;
					result = comparable.compareTo(v2);
				}
				if (result == 0) {
					return f1.compareTo(f2);
				}
				return result;
			} else if (v1 instanceof Comparable) {
				return 1;
			} else if (v2 instanceof Comparable) {
				return -1;
			} else {
				return f1.compareTo(f2);
			}
		};
	}
}
