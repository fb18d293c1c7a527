/*
 * Serves search-field autocompletion over REST. The GET handler records the requested project,
 * gathers suggestions for the token, caps them at max_matches and returns them grouped by
 * suggestion type. A prefix of file:, rev: or issue: limits suggestions to that kind. Without a
 * prefix, file, revision and issue suggestions share one budget in that order. Suggestions are
 * sorted by type and then by full text, and the grouped map keeps that order because it is a
 * LinkedHashMap.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@Path("api/search/autocomplete")
public class SearchAutocompletionService extends SearchServiceBase {

	@GET
	@Operation(summary = "Autocompletion for search field", description = "Service that provides possible completions for a query.", tags = {"Project", "Issues"})
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	public Map<ESearchSuggestionType, List<SearchSuggestion>> getSearchAutocompletionResults(
			@Parameter(description = "The string/query that should be auto-completed.") @QueryParam("token") String token,
			@Parameter(description = "The project the search should be restricted to.") @QueryParam("project") PublicProjectId project,
			@Parameter(description = "The maximal number of matches to return. Defaults to 10.") @DefaultValue("10") @QueryParam("max_matches") int maxMatches
	) throws StorageException {
		// This is set before determineSuggestions runs, because the inherited lookup helpers it
		// calls take no project argument.
		this.project = project;

		List<SearchSuggestion> result = determineSuggestions(token, maxMatches);


		// trim to maxMatches entries
		if (result.size() > maxMatches) {
			// The sorted list is cut to its first maxMatches entries, so 12 suggestions with
			// max_matches 10 keep the first 10 by type and text.
			result = result.subList(0, maxMatches);
		}

		// re-group by type
		return result.stream().collect(Collectors.groupingBy(suggestion -> suggestion.type, LinkedHashMap::new, Collectors.toList()));
	}

	/**
	 * Produces a list of auto-completion suggestions with {@code numSuggestions} entries for the given search query.
	 */
	private List<SearchSuggestion> determineSuggestions(String searchQuery,
														int numSuggestions) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		Set<SearchSuggestion> suggestions;
		// The prefix is removed before the lookup, so file:Main passes only Main to the file
		// search; the boolean flag tells the prefixed file call apart from the unprefixed one.
		if (searchQuery.startsWith("file:")) {
			suggestions = determineFileSuggestions(searchQuery.substring("file:".length()), numSuggestions,
					projectIndex, true);
		} else if (searchQuery.startsWith("rev:")) {
			suggestions = determineRevisionSuggestions(searchQuery.substring("rev:".length()), numSuggestions,
					projectIndex);
		} else if (searchQuery.startsWith("issue:")) {
			suggestions = determineIssueSuggestions(searchQuery.substring("issue:".length()), numSuggestions,
					projectIndex);
		} else {
			// Each later lookup gets only what is left of the budget. With 10 requested and 7 file
			// suggestions, revisions are asked for 3; if they add 3, issues are asked for 0.
			// Math.max keeps the count from going negative when earlier lookups already returned
			// more than requested.
			suggestions = determineFileSuggestions(searchQuery, numSuggestions, projectIndex, false);
			suggestions
					.addAll(determineRevisionSuggestions(searchQuery, Math.max(0, numSuggestions - suggestions.size()),
							projectIndex));
			suggestions.addAll(determineIssueSuggestions(searchQuery, Math.max(0, numSuggestions - suggestions.size()),
					projectIndex));
		}
		// Sorting uses SearchSuggestion.compareTo, so types come in the order FILE, TOKEN, ISSUE,
		// REVISION, each sorted by its full text.
		return CollectionUtils.sort(suggestions);
	}

	/** Different types of search completion. */
	@ExportToTypeScript
	public enum ESearchSuggestionType {
		FILE, TOKEN, ISSUE, REVISION
	}

	/**
	 * A search suggestion. Contains a {@link ESearchSuggestionType} for grouping suggestions and the full text that
	 * should be inserted into the search query to complete it.
	 */
	public record SearchSuggestion(@JsonProperty(TYPE_PROPERTY) ESearchSuggestionType type,
								   @JsonProperty(PROJECT_PROPERTY) PublicProjectId project,
								   @JsonProperty(TITLE_PROPERTY) String title,
								   @JsonProperty(FULL_PROPERTY) String full
	) implements Comparable<SearchSuggestion> {
		private static final String TYPE_PROPERTY = "type";
		private static final String PROJECT_PROPERTY = "project";
		private static final String TITLE_PROPERTY = "title";
		private static final String FULL_PROPERTY = "full";

		/**
		 * Lets Jackson build a suggestion from the four JSON properties named by the constants
		 * above.
		 */
		@JsonCreator
		public SearchSuggestion {
		}

		@Override
		public int compareTo(@NonNull SearchSuggestion o) {
			// Types compare by enum declaration order and then full strings by natural String
			// order. Two suggestions that differ only in project or title compare as equal.
			return Comparator.comparing((SearchSuggestion suggestion) -> suggestion.type)
					.thenComparing(suggestion -> suggestion.full)
					.compare(this, o);
		}

		@Override
		public String toString() {
			// Printing a suggestion yields only the text that would be inserted into the query.
			return full;
		}
	}

}
