/*
 * Holds a retrospective quality artifact: the base descriptor's meta info and profile, plus an
 * optional report id, extra project/branch/path entries and per-project notes. Both constructors
 * copy the given list and map into the object's own collections. Because notes are excluded from
 * JSON, the JSON creator always starts with an empty note map. After construction, notes change
 * only through setNote. getReferencedProjects merges the profile's default project with the extra
 * entries, and equality and hashing look only at meta info, profile and notes.
 */
package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactDescriptor;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A Retrospective. */
@IndexValueClass(containedInBackup = true)
public class Retrospective extends QualityArtifactDescriptor {

	private static final long serialVersionUID = 1L;

	/** The id. */
	private final static String REPORT_ID_PROPERTY = "reportId";

	/** Additional projects to be included in the retrospective files. */
	private static final String PROPERTY_ADDITIONAL_PROJECTS = "additionalProjects";

	/**
	 * Keyed by project id; setNote replaces an earlier note for the same project, and getNotes
	 * exposes this map read-only.
	 */
	@JsonIgnore
	private final Map<PublicProjectId, String> notes = new HashMap<>();

	/** The id. */
	@JsonProperty(REPORT_ID_PROPERTY)
	private @Nullable String reportId;

	/** Additional projects to be included in the retrospective files. */
	@JsonProperty(PROPERTY_ADDITIONAL_PROJECTS)
	private final List<ProjectBranchPath> additionalProjects = new ArrayList<>();

	/** Constructor. Can be used when deserializing an descriptor. */
	@JsonCreator
	public Retrospective(@JsonProperty("metaInfo") QualityArtifactMetaInfo metaInfo,
						 @JsonProperty("qualityArtifactProfile") QualityArtifactProfile qualityArtifactProfile,
						 @JsonProperty(PROPERTY_ADDITIONAL_PROJECTS) List<ProjectBranchPath> additionalProjects,
						 @JsonProperty(REPORT_ID_PROPERTY) @Nullable String reportId) {
		// The JSON form never carries notes, so an empty map is passed and the other constructor
		// copies nothing into notes.
		this(metaInfo, qualityArtifactProfile, additionalProjects, Collections.emptyMap(), reportId);
	}

	/** Constructor. Can be used when creating a new descriptor. */
	public Retrospective(QualityArtifactMetaInfo metaInfo, QualityArtifactProfile qualityArtifactProfile,
						 List<ProjectBranchPath> additionalProjects, Map<PublicProjectId, String> notes, @Nullable String reportId) {
		super(metaInfo, qualityArtifactProfile);
		this.reportId = reportId;
		// putAll and addAll copy the entries, so later changes to the caller's map or list do not
		// reach this object.
		this.notes.putAll(notes);
		this.additionalProjects.addAll(additionalProjects);
	}

	@Override
	public @Nullable String getReportId() {
		return reportId;
	}

	@Override
	public void setReportId(@Nullable String reportId) {
		this.reportId = reportId;
	}

	@Override
	public List<PublicProjectId> getReferencedProjects() {
		List<PublicProjectId> referencedProjects = new ArrayList<>();
		// The default project comes first, then each extra entry in list order, with duplicates
		// kept; e.g. default P1 with extras [P2, P1] gives [P1, P2, P1].
		referencedProjects.add(getQualityArtifactProfile().getDefaultProjectSetting().getProjectId());
		for (ProjectBranchPath additionalProject : additionalProjects) {
			referencedProjects.add(additionalProject.getProjectId());
		}
		return referencedProjects;
	}

	/** Returns the notes, for every project. */
	public Map<PublicProjectId, String> getNotes() {
		// This is an unmodifiable view, not a copy: later setNote calls show up in a map obtained
		// earlier, but callers cannot write through it.
		return Collections.unmodifiableMap(notes);
	}

	public void setNote(PublicProjectId projectId, String notes) {
		this.notes.put(projectId, notes);
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so reportId and additionalProjects never affect
		// equality or the hash.
		return Objects.hash(getQualityArtifactProfile(), getMetaInfo(), notes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass rather than instanceof, so a subclass instance never equals a plain
		// Retrospective.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Retrospective other = (Retrospective) obj;
		return Objects.equals(this.getMetaInfo(), other.getMetaInfo()) &&
				Objects.equals(this.getQualityArtifactProfile(), other.getQualityArtifactProfile()) &&
				Objects.equals(this.notes, other.notes);
	}
}
