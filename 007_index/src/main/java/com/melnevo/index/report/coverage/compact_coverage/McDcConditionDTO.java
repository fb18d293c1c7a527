/*
 * Immutable Jackson-mapped record for one McDc condition, holding whether it is fulfilled and its
 * description. The annotated constructor and accessors bind both components to the same-named JSON
 * keys.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record McDcConditionDTO(
		boolean fulfilled,
		String description
) {

	@JsonCreator
	public McDcConditionDTO(@JsonProperty("fulfilled") boolean fulfilled,
	                        @JsonProperty("description") String description) {
		this.fulfilled = fulfilled;
		this.description = description;
	}

	@JsonProperty("fulfilled")
	@Override
	public boolean fulfilled() {
		return fulfilled;
	}

	@JsonProperty("description")
	@Override
	public String description() {
		return description;
	}

}
