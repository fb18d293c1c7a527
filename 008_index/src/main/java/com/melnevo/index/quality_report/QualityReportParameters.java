/*
 * Holds the name, nullable comment and artifact profile of a quality report as an immutable
 * record, bound to JSON under the annotated property names.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public record QualityReportParameters(@JsonProperty("name") String name,
									  @JsonProperty("comment") @Nullable String comment,
									  @JsonProperty("qualityArtifactProfile") QualityArtifactProfile qualityArtifactProfile
) {
}
