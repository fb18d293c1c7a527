package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Completions for the end of a query: the suggested texts and the position in the query from which on the text is
 * replaced by a suggestion (the start of the partially typed token, or the end of the query).
 */
public record AutocompletionResult(@JsonProperty("suggestions") List<String> suggestions,
		@JsonProperty("replacementStart") int replacementStart) {
}
