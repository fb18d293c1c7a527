/*
 * Holds the sort field and direction, bound from the sort-by and sort-order query parameters, and
 * applies them to a result list. The caller supplies a factory that maps the field name to a
 * comparator. Descending order comes from sorting ascending and then reversing the sorted list.
 */
package com.melnevo.service.base;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Options for sorting a result set.
 */
public class SortOptions {

	private static final String SORT_FIELD_PARAMETER = "sort-by";
	private static final String SORT_ORDER_PARAMETER = "sort-order";

	@Parameter(description = "Name of the field to sort entries by")
	@QueryParam(SORT_FIELD_PARAMETER)
	private String sortBy;

	@Parameter(description = "The sort order")
	@QueryParam(SORT_ORDER_PARAMETER)
	@DefaultValue("ascending")
	private ESortOrder sortOrder;

	/** Default constructor which does nothing. */
	public SortOptions() {
	}

	public SortOptions(String sortBy, ESortOrder sortOrder) {
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
	}

	public String getSortBy() {
		return sortBy;
	}

	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sorts the given result list.
	 */
	public <T> List<T> sort(List<T> results, Function<String, Comparator<T>> fieldComparatorFactory) {
		// An unset or empty sort-by returns the list untouched, so sortOrder is ignored and the
		// comparator factory is never called.
		if (StringUtils.isEmpty(sortBy)) {
			return results;
		}

		// The reversal below works on this sorted list, so the comparator only ever needs to
		// define ascending order.
		results = CollectionUtils.sort(results, fieldComparatorFactory.apply(sortBy));
		if (sortOrder == ESortOrder.DESCENDING) {
			return CollectionUtils.reverse(results);
		}
		return results;
	}
}
