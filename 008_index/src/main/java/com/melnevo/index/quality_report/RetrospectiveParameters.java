/*
 * Immutable record of a retrospective's name, nullable comment, artifact profile and list of
 * additional project/branch/path entries, bound to JSON under the annotated property names.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record RetrospectiveParameters(@JsonProperty("name") String name,
									  @JsonProperty("comment") @Nullable String comment,
									  @JsonProperty("qualityArtifactProfile") QualityArtifactProfile qualityArtifactProfile,
									  @JsonProperty("additionalProjects") List<ProjectBranchPath> additionalProjects
) {
}
