package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for the parameters of a report slide.
 * <p>
 * The json "typeId" property contains the type name registered for the
 * concrete parameters class below, e.g. "TASK_DETAIL" for
 * {@link TaskDetailSlide.TaskDetailSlideParameters}. Every
 * {@link SlideParametersBase} subclass therefore needs a
 * {@link JsonSubTypes.Type} definition here.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "typeId")
@JsonSubTypes({@JsonSubTypes.Type(value = TitleSlide.TitleSlideParameters.class, name = "TITLE"),
		@JsonSubTypes.Type(value = TasksSlide.TasksSlideParameters.class, name = "TASKS"),
		@JsonSubTypes.Type(value = SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class, name = "SYSTEM_QUALITY_OVERVIEW"),
		@JsonSubTypes.Type(value = FindingDetailSlide.FindingDetailSlideParameters.class, name = "FINDING_DETAIL"),
		@JsonSubTypes.Type(value = ImageSlide.ImageSlideParameters.class, name = "IMAGE"),
		@JsonSubTypes.Type(value = TestGapTreemapSlide.TestGapTreemapSlideParameters.class, name = "TEST_GAP_TREEMAP"),
		@JsonSubTypes.Type(value = SectionTitleSlide.SectionTitleSlideParameters.class, name = "SECTION_TITLE"),
		@JsonSubTypes.Type(value = MarkdownSlide.MarkdownSlideParameters.class, name = "MARKDOWN"),
		@JsonSubTypes.Type(value = TaskDetailSlide.TaskDetailSlideParameters.class, name = "TASK_DETAIL"),
		@JsonSubTypes.Type(value = MetricBarChartSlide.MetricBarChartSlideParameters.class, name = "METRIC_ASSESSMENT"),
		@JsonSubTypes.Type(value = MetricTrendChartSlide.MetricTrendChartSlideParameters.class, name = "METRIC_TREND"),
		@JsonSubTypes.Type(value = AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class, name = "ASSESSMENT_TREND"),
		@JsonSubTypes.Type(value = MetricTreemapSlide.MetricTreemapSlideParameters.class, name = "METRIC_TREEMAP")})
@IndexValueClass(containedInBackup = true)
public abstract class SlideParametersBase implements Serializable {

	// Bumping this value makes previously serialized parameters of every subclass unreadable by
	// Java serialization, which matters because the class is kept in backups.
	private static final long serialVersionUID = 1L;

	/** Flag indicating whether this slide is being worked on */
	@JsonProperty("slideIsDraft")
	private boolean slideIsDraft;

	// Only the draft flag lives here, so every slide type shares it without each subclass
	// declaring its own JSON property.
	public void setSlideIsDraft(boolean slideIsDraft) {
		this.slideIsDraft = slideIsDraft;
	}

	// Getter named without the "is" prefix; the field's explicit JsonProperty keeps the JSON name
	// "slideIsDraft" regardless of accessor naming.
	public boolean slideIsDraft() {
		return slideIsDraft;
	}

	/** Flag indicating whether this slide is hidden, i.e. left out when the report is shown or exported */
	@JsonProperty("slideIsHidden")
	private boolean slideIsHidden;

	/** Sets whether this slide is hidden. */
	public void setSlideIsHidden(boolean slideIsHidden) {
		this.slideIsHidden = slideIsHidden;
	}

	/** Returns whether this slide is hidden. */
	public boolean slideIsHidden() {
		return slideIsHidden;
	}

	/**
	 * @return a list of all {@link PublicProjectId} that are being referenced by
	 *         the parameters of this slide.
	 */
	public abstract List<PublicProjectId> getReferencedProjects();

}
