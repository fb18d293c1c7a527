package com.melnevo.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Options for pagination a query result list.
 */
public class PaginationOptions {

	@Parameter(description = "The index of the first entry to return starting at 0")
	@QueryParam("start")
	private int startIndex;

	/**
	 * The declared default only applies to query binding; the no-argument constructor instead sets
	 * -1 to mean all entries.
	 */
	@Parameter(description = "Maximum number of entries to return. If set to 0 all entries will be omitted and only relevant metadata is returned. If set to a negative value, all relevant entries are returned.")
	@QueryParam("max")
	@DefaultValue("300")
	private int maxResults;

	/**
	 * No paging, i.e., all entries will be listed.
	 */
	public PaginationOptions() {
		this(0, -1);
	}

	@JsonCreator
	public PaginationOptions(@JsonProperty("start") int startIndex, @JsonProperty("max") int maxResults) {
		this.startIndex = startIndex;
		this.maxResults = maxResults;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Filters the results according to the start index and the maximum number of results. A negative maximum is
	 * replaced by the number of results.
	 *
	 * @return the results to include in the current page.
	 */
	public <T> List<T> applyFilter(List<T> results) {
		// A start at or past the end gives an empty page whatever maxResults is, e.g. start 10 on
		// 5 results.
		if (startIndex >= results.size()) {
			// NOTE that negative values for 'maxResults' are ignored.
			// Proper handling of negative 'maxResults' is implemented after the check of 'startIndex'.
			return Collections.emptyList();
		}
		// This overwrites the field, so later calls keep the first list's size as the limit
		// instead of returning everything.
		if (maxResults < 0) {
			maxResults = results.size();
		}
		// The end is clamped to the list size; e.g. start 2, max 300 on 5 results yields indices 2
		// to 4. startIndex + maxResults can overflow for very large values.
		return results.subList(startIndex, Math.min(results.size(), startIndex + maxResults));
	}

	/**
	 * Filters the results as {@link #applyFilter(List)} does and hands the page, together with the total number of
	 * results and these options, to the given factory.
	 *
	 * @return the page built by the factory.
	 */
	public <T, P> P paginate(List<T> results, Function<Paginated<T>, P> pageFactory) {
		List<T> entries = applyFilter(results);
		return pageFactory.apply(new Paginated<>(entries, results.size(), startIndex, maxResults));
	}

	/**
	 * One page of a result list, with the total number of results and the start index and maximum number of results
	 * the page was cut with.
	 */
	public static class Paginated<T> {

		/** The entries of this page. */
		private final List<T> entries;

		/** The number of results across all pages. */
		private final int totalCount;

		/** The index of the first entry of this page within all results. */
		private final int startIndex;

		/** The maximum number of entries of a page. */
		private final int maxResults;

		/** Creates a page with the given entries, total number of results and pagination. */
		public Paginated(List<T> entries, int totalCount, int startIndex, int maxResults) {
			this.entries = entries;
			this.totalCount = totalCount;
			this.startIndex = startIndex;
			this.maxResults = maxResults;
		}

		/** @see #entries */
		public List<T> getEntries() {
			return entries;
		}

		/** @see #totalCount */
		public int getTotalCount() {
			return totalCount;
		}

		/** @see #startIndex */
		public int getStartIndex() {
			return startIndex;
		}

		/** @see #maxResults */
		public int getMaxResults() {
			return maxResults;
		}
	}
}
