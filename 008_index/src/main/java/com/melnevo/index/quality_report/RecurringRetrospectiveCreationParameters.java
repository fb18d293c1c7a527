/*
 * Immutable record of the settings for setting up recurring retrospectives, read from and written
 * to JSON by Jackson under the property name given on each component.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.retrospective.RetrospectiveSchedule;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Only comment and reportTemplateId are marked nullable; the default project and each additional
 * project share the ProjectBranchPath type, and the two draft/default flags are primitive
 * booleans, so they can never be null.
 */
public record RecurringRetrospectiveCreationParameters(@JsonProperty("comment") @Nullable String comment,
													   @JsonProperty("thresholdProfileName") String thresholdProfileName,
													   @JsonProperty("endWithType") QualityArtifactProfile.QualityArtifactPointInTime endWithType,
													   @JsonProperty("defaultProjectSetting") ProjectBranchPath defaultProjectSetting,
													   @JsonProperty("additionalProjects") List<ProjectBranchPath> additionalProjects,
													   @JsonProperty("schedule") RetrospectiveSchedule schedule,
													   @JsonProperty("newReportSlidesAsDraft") boolean newReportSlidesAsDraft,
													   @JsonProperty("newReportPathsToDefault") boolean newReportPathsToDefault,
													   @JsonProperty("titleTemplate") String titleTemplate,
													   @JsonProperty("reportTemplateId") @Nullable String reportTemplateId) {
}
