package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Change-based test-suggestion specific summary stats that are computed at the end of a
 * test suggestion job and are returned to the frontend.
 *
 * <p><b>Careful:</b> This class is serialized to index and JSON. Adding fields here should be backwards compatible!</p>
 */
@IndexValueClass
public record ChangeBasedJobResultSummary(@JsonProperty("selectedCoveringTestExecutions") int selectedCoveringTestExecutions,
										  @JsonProperty("selectedRelatedTestImplementations") int selectedRelatedTestImplementations,
										  @JsonProperty(
												"selectedRelatedTestImplementationsWithoutCovering") int selectedRelatedTestImplementationsWithoutCovering,
										  @JsonProperty("maxDurationToRunCoveringInMs") long maxDurationToRunCoveringInMs,
										  @JsonProperty("testwiseCoverageAvailable") boolean testwiseCoverageAvailable) implements ITestSuggestionJobResultSummary {

	@JsonProperty("selectedCoveringTestExecutions")
	@Override
	public int selectedCoveringTestExecutions() {
		return selectedCoveringTestExecutions;
	}

	@JsonProperty("selectedRelatedTestImplementations")
	@Override
	public int selectedRelatedTestImplementations() {
		return selectedRelatedTestImplementations;
	}

	@JsonProperty("selectedRelatedTestImplementationsWithoutCovering")
	@Override
	public int selectedRelatedTestImplementationsWithoutCovering() {
		return selectedRelatedTestImplementationsWithoutCovering;
	}

	@JsonProperty("maxDurationToRunCoveringInMs")
	@Override
	public long maxDurationToRunCoveringInMs() {
		return maxDurationToRunCoveringInMs;
	}

	@JsonProperty("testwiseCoverageAvailable")
	@Override
	public boolean testwiseCoverageAvailable() {
		return testwiseCoverageAvailable;
	}
}
