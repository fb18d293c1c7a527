package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactWithMetaInfo;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a reoccurring retrospective that generates a retrospective (and optionally a report) in a certain
 * configurable periodic interval.
 */
@IndexValueClass(containedInBackup = true)
public class RecurringRetrospective implements QualityArtifactWithMetaInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * The JSON names below are the stored form of this artifact, so renaming one would leave
	 * existing entries unreadable under that field.
	 */
	private static final String METAINFO_PROPERTY_NAME = "metaInfo";

	/**
	 * The field holding the template id is stored under this name, not under its Java name, and it
	 * matches the name used by Retrospective.
	 */
	private static final String REPORT_ID_PROPERTY = "reportId";

	private static final String SCHEDULE_PROPERTY = "schedule";
	private static final String NEW_REPORT_SLIDES_AS_DRAFT_PROPERTY = "newReportSlidesAsDraft";

	private static final String NEW_REPORT_PATHS_TO_DEFAULT_PROPERTY = "newReportPathsToDefault";

	private static final String ACTIVE_RETROSPECTIVE_ID_PROPERTY = "activeRetrospectiveId";

	/**
	 * Holds the metadata for this artifact.
	 */
	@JsonProperty(METAINFO_PROPERTY_NAME)
	private QualityArtifactMetaInfo metaInfo;

	/** The schedule at which new retrospectives are generated */
	@JsonProperty(SCHEDULE_PROPERTY)
	private RetrospectiveSchedule schedule;

	/**
	 * Whether newly generated retrospectives should have <code>isDraft</code> set to <code>true</code>
	 */
	@JsonProperty(NEW_REPORT_SLIDES_AS_DRAFT_PROPERTY)
	private boolean newReportSlidesAsDraft;

	/**
	 * Whether newly generated retrospectives should have default paths as their sources
	 */
	@JsonProperty(NEW_REPORT_PATHS_TO_DEFAULT_PROPERTY)
	private boolean newReportPathsToDefault;

	/** The id of the currently active retrospective */
	@JsonProperty(ACTIVE_RETROSPECTIVE_ID_PROPERTY)
	private String activeRetrospectiveId;

	/** The template used to generate new retros and their slides. */
	@JsonProperty(REPORT_ID_PROPERTY)
	@Nullable
	private String reportTemplateId;

	/**
	 * Creates a new recurring retrospective.
	 */
	public RecurringRetrospective(@JsonProperty(METAINFO_PROPERTY_NAME) QualityArtifactMetaInfo metaInfo,
			@JsonProperty(SCHEDULE_PROPERTY) RetrospectiveSchedule schedule,
			@JsonProperty(REPORT_ID_PROPERTY) @Nullable String reportTemplateId,
			@JsonProperty(NEW_REPORT_SLIDES_AS_DRAFT_PROPERTY) boolean newReportSlidesAsDraft,
			@JsonProperty(NEW_REPORT_PATHS_TO_DEFAULT_PROPERTY) boolean newReportPathsToDefault,
			@JsonProperty(ACTIVE_RETROSPECTIVE_ID_PROPERTY) String activeRetrospectiveId) {
		this.metaInfo = metaInfo;
		this.schedule = schedule;
		this.reportTemplateId = reportTemplateId;
		this.newReportSlidesAsDraft = newReportSlidesAsDraft;
		this.newReportPathsToDefault = newReportPathsToDefault;
		this.activeRetrospectiveId = activeRetrospectiveId;
	}

	/**
	 * Returns the schedule for this recurring retrospective.
	 */
	public RetrospectiveSchedule getSchedule() {
		return schedule;
	}

	/**
	 * Returns the report id for this recurring retrospective.
	 */
	@Nullable
	public String getReportTemplateId() {
		return reportTemplateId;
	}

	/**
	 * Sets the originating report id for this recurring retrospective.
	 */
	public void setReportTemplateId(@Nullable String reportTemplateId) {
		this.reportTemplateId = reportTemplateId;
	}

	@Override
	public QualityArtifactMetaInfo getMetaInfo() {
		return metaInfo;
	}

	/**
	 * Makes the given retrospective the active one and updates this series to match it.
	 */
	public void setActiveRetrospective(Retrospective activeRetrospective) {
		// Only the id is kept, so the retrospective itself must be stored separately for the id to
		// resolve.
		this.activeRetrospectiveId = activeRetrospective.getMetaInfo().getId();
		// The series counts as updated when the retrospective was created, not when this method
		// runs.
		this.getMetaInfo().setUpdatedTimestamp(activeRetrospective.getMetaInfo().getCreationTimestamp());
		// The schedule end is moved to the retrospective's end, so the next due time is computed
		// from that point onward.
		this.schedule.setEndTimestamp(activeRetrospective.getQualityArtifactProfile().getEndWithType().getTimestamp());
	}

	public String getActiveRetrospectiveId() {
		return activeRetrospectiveId;
	}

	public boolean getNewReportSlidesAsDraft() {
		return newReportSlidesAsDraft;
	}

	public boolean getNewReportPathsToDefault() {
		return newReportPathsToDefault;
	}
}
