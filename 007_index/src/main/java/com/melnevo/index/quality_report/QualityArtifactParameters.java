package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Parameters for creating quality artifacts
 */
public record QualityArtifactParameters(
		@JsonProperty("name") String name,
		@JsonProperty("comment") @Nullable String comment,
		@JsonProperty("qualityArtifactProfile") QualityArtifactProfile qualityArtifactProfile,
		@JsonProperty("additionalProjects") @Nullable List<ProjectBranchPath> additionalProjects,
		@JsonProperty("linkedArtifactId") @Nullable String linkedArtifactId){

	@JsonCreator
	public QualityArtifactParameters {
	}

	/**
	 * The created report starts with an empty, mutable slide list; additionalProjects is used only
	 * for retrospectives.
	 */
	public QualityReport createQualityReport(@Nullable String id, long creationTimestamp, String author) {
		return new QualityReport(new QualityArtifactMetaInfo(id, name, creationTimestamp, author, comment, EQualityArtifactTypes.REPORT.getReadableName()), qualityArtifactProfile, linkedArtifactId, new ArrayList<>());
	}

	public Retrospective createRetrospective(@Nullable String id, long creationTimestamp, String author, Map<PublicProjectId, String> notes) {
		return new Retrospective(new QualityArtifactMetaInfo(id, name, creationTimestamp, author, comment, EQualityArtifactTypes.RETROSPECTIVE.getReadableName()), qualityArtifactProfile, additionalProjects, notes, linkedArtifactId);
	}

	/**
	 * Only the name and the link change; comment, profile and additional projects are carried over
	 * unchanged.
	 */
	public QualityArtifactParameters withNameAndLink(String newName, String linkedArtifactId) {
		return new QualityArtifactParameters(newName, comment, qualityArtifactProfile, additionalProjects, linkedArtifactId);
	}
}
