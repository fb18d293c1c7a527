/*
 * Immutable Jackson-mapped record for one decision outcome of a probe: the boolean value the
 * decision took, how often it was executed, and a description. The @JsonCreator constructor and
 * the @JsonProperty accessors bind each component to the same-named JSON key for both reading and
 * writing.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record DecisionProbeConfigurationDTO(
		boolean decisionValue,
		int executionCount,
		String description
) {

	@JsonCreator
	public DecisionProbeConfigurationDTO(@JsonProperty("decisionValue") boolean decisionValue,
	                                     @JsonProperty("executionCount") int executionCount,
	                                     @JsonProperty("description") String description) {
		this.decisionValue = decisionValue;
		this.executionCount = executionCount;
		this.description = description;
	}

	@JsonProperty("decisionValue")
	@Override
	public boolean decisionValue() {
		return decisionValue;
	}

	@JsonProperty("executionCount")
	@Override
	public int executionCount() {
		return executionCount;
	}

	@JsonProperty("description")
	@Override
	public String description() {
		return description;
	}

}
