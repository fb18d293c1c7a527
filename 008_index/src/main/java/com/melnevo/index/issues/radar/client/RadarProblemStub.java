package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model for the Radar problem attribute document.
 */
public record RadarProblemStub(
		/** Classification of the work item. */
		@JsonProperty("classification")
		ERadarProblemClassification classification,
		/** Component of the work item. */
		@JsonProperty("componentID")
		long componentId,
		/** Summary of the work item. */
		@JsonProperty("title")
		String title,
		/** Description of the work item. */
		@JsonProperty("description")
		String description
) {
}
