/*
 * Carries one page of search results for JSON transport: the page's results, the total hit count,
 * the current and last page numbers, and an optional treemap wrapper for code results. Jackson
 * writes the annotated fields and rebuilds an instance through the annotated constructor. Java
 * callers can read only the results and the page numbers through getters.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.search.result.SearchResult;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SearchResultContainer {

	/**
	 * Field and constructor annotations share these names, so the keys written and the keys read
	 * back are the same.
	 */
	private static final String CURRENT_PAGE_PROPERTY = "currentPage";
	private static final String MAX_PAGE_PROPERTY = "maxPage";
	private static final String RESULTS_PROPERTY = "results";
	private static final String NUMBER_OF_HITS_PROPERTY = "numberOfHits";
	private static final String CODE_RESULTS_TREEMAP_PROPERTY = "codeResultsTreemapWrapper";

	@JsonProperty(CURRENT_PAGE_PROPERTY)
	int currentPage;

	@JsonProperty(MAX_PAGE_PROPERTY)
	int maxPage;

	@JsonProperty(RESULTS_PROPERTY)
	List<SearchResult> results;

	@JsonProperty(NUMBER_OF_HITS_PROPERTY)
	int numberOfHits;

	/**
	 * This may be null, as the annotation allows, when no code-result treemap comes with the page.
	 */
	@JsonProperty(CODE_RESULTS_TREEMAP_PROPERTY)
	@Nullable FilteredTreeMapWrapper codeResultsTreemapWrapper;

	@JsonCreator
	public SearchResultContainer(@JsonProperty(RESULTS_PROPERTY) List<SearchResult> results,
								 @JsonProperty(CODE_RESULTS_TREEMAP_PROPERTY) @Nullable FilteredTreeMapWrapper codeResultsTreemapWrapper,
								 @JsonProperty(NUMBER_OF_HITS_PROPERTY) int numberOfHits,
								 @JsonProperty(CURRENT_PAGE_PROPERTY) int currentPage,
								 @JsonProperty(MAX_PAGE_PROPERTY) int maxPage) {

		this.results = results;
		this.numberOfHits = numberOfHits;
		this.currentPage = currentPage;
		this.maxPage = maxPage;
		this.codeResultsTreemapWrapper = codeResultsTreemapWrapper;
	}

	public List<SearchResult> getResults() {
		return results;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getMaxPage() {
		return maxPage;
	}
}
