package com.melnevo.service.base;

import com.melnevo.service.PaginationOptions;

import jakarta.ws.rs.BeanParam;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Options for sorting and paginating a result set.
 */
public class SortAndPaginationOptions {

	@BeanParam
	private PaginationOptions paginationOptions;

	@BeanParam
	private SortOptions sortOptions;

	/** Default constructor which does nothing. */
	public SortAndPaginationOptions() {
	}

	/**
	 * Builds the options in code rather than from query parameters, so both parts are never null
	 * afterwards.
	 */
	public SortAndPaginationOptions(int startIndex, int maxResults, String sortBy, ESortOrder sortOrder) {
		paginationOptions = new PaginationOptions(startIndex, maxResults);
		sortOptions = new SortOptions(sortBy, sortOrder);
	}

	/**
	 * Sorts and paginates the given result list.
	 */
	public <T> List<T> sortAndPaginate(List<T> results, Function<String, Comparator<T>> fieldComparatorFactory) {
		// Sorting must happen before pagination, otherwise each page would be sorted on its own
		// and pages would overlap or skip entries.
		List<T> sorted = sortOptions.sort(results, fieldComparatorFactory);
		return paginationOptions.applyFilter(sorted);
	}

	/**
	 * Sorts and paginates the given result list and hands the page to the given factory (see
	 * {@link PaginationOptions#paginate(List, Function)}).
	 */
	public <T, P> P sortAndPaginate(List<T> results, Function<PaginationOptions.Paginated<T>, P> pageFactory,
			Function<String, Comparator<T>> fieldComparatorFactory) {
		return paginationOptions.paginate(sortOptions.sort(results, fieldComparatorFactory), pageFactory);
	}

	/**
	 * @return the next start index you have to pass to the service to read the next page of results.
	 */
	public int getNextStartIndex() {
		// For example start index 20 and 10 results per page gives 30, whether or not that many
		// results exist.
		return paginationOptions.getStartIndex() + paginationOptions.getMaxResults();
	}

	public SortOptions getSortOptions() {
		return sortOptions;
	}
}
