package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.ESlideOptionType;
import com.melnevo.index.quality_report.slides.FindingDetailSlide;
import com.melnevo.index.quality_report.slides.ImageSlide;
import com.melnevo.index.quality_report.slides.MarkdownSlide;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.MetricTreemapSlide;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SectionTitleSlide;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.quality_report.slides.TaskDetailSlide;
import com.melnevo.index.quality_report.slides.TasksSlide;
import com.melnevo.index.quality_report.slides.TestGapTreemapSlide;
import com.melnevo.index.quality_report.slides.TitleSlide;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base class for slides in report instances. Contains only the meta data (type, comment, etc.) but not the actual
 * content of the slides, which is specific to the different slide types.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "typeId")
@JsonSubTypes({
		// Each name must equal the matching slide type's enum name, since the constructor writes
		// that name into typeId and Jackson selects the subclass by it.
		@JsonSubTypes.Type(value = TitleSlide.class, name = "TITLE"),
		@JsonSubTypes.Type(value = TasksSlide.class, name = "TASKS"),
		@JsonSubTypes.Type(value = SystemQualityOverviewSlide.class, name = "SYSTEM_QUALITY_OVERVIEW"),
		@JsonSubTypes.Type(value = FindingDetailSlide.class, name = "FINDING_DETAIL"),
		@JsonSubTypes.Type(value = ImageSlide.class, name = "IMAGE"),
		@JsonSubTypes.Type(value = TestGapTreemapSlide.class, name = "TEST_GAP_TREEMAP"),
		@JsonSubTypes.Type(value = SectionTitleSlide.class, name = "SECTION_TITLE"),
		@JsonSubTypes.Type(value = MarkdownSlide.class, name = "MARKDOWN"),
		@JsonSubTypes.Type(value = TaskDetailSlide.class, name = "TASK_DETAIL"),
		@JsonSubTypes.Type(value = MetricBarChartSlide.class, name = "METRIC_ASSESSMENT"),
		@JsonSubTypes.Type(value = MetricTrendChartSlide.class, name = "METRIC_TREND"),
		@JsonSubTypes.Type(value = AssessmentTrendChartSlide.class, name = "ASSESSMENT_TREND"),
		@JsonSubTypes.Type(value = MetricTreemapSlide.class, name = "METRIC_TREEMAP")
})
@IndexValueClass(containedInBackup = true)
public abstract class ReportSlideBase<T extends SlideParametersBase, S extends SlideRenderDataBase> implements Serializable {

	// Used only to report failed reflective access when replacing default projects.
	private static final Logger LOGGER = LogManager.getLogger();

	/** Explicit version id */
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Unique ID of the slide's type. Is only the string-representation of the corresponding entry from the
	 * {@link EReportSlide} enum. Used by Jackson to determine the concrete slide class.
	 */
	@JsonProperty("typeId")
	private String typeId;

	/** The specific parameters that were selected for this slide. */
	@JsonProperty("slideParameters")
	private T slideParameters;

	/** Callouts to write onto the slide. */
	@JsonProperty("callouts")
	private List<SlideCallout> callouts = new ArrayList<>();

	/** Unique ID of the slide */
	@JsonProperty("id")
	private String id;

	// Calls an abstract method during construction, so subclasses must return their type without
	// relying on their own fields, which are not yet initialized.
	public ReportSlideBase() {
		typeId = getSlideType().name();
	}

	public abstract EReportSlide getSlideType();

	public String getTypeId() {
		return typeId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public T getSlideParameters() {
		return slideParameters;
	}

	public void setSlideParameters(T slideParameters) {
		this.slideParameters = slideParameters;
	}

	public List<SlideCallout> getCallouts() {
		return callouts;
	}

	public void setCallouts(List<SlideCallout> callouts) {
		this.callouts = callouts;
	}

	/**
	 * If the base settings changed, marks this slide as draft and resets all user overwrites it has. Otherwise nothing
	 * happens.
	 */
	public void reset(QualityReportParameters report, boolean baseSettingsChanged) {
		// With unchanged base settings the slide keeps its draft state and user overwrites. The
		// report parameters are not used here, but subclasses may read them.
		if (baseSettingsChanged) {
			setIsDraft(true);
			resetUserOverwrites();
		}
	}

	/** Can be overridden by concrete slide implementations to reset user overwrites. */
	protected void resetUserOverwrites() {
		// do nothing, this is only necessary for overwriting slides
	}

	/** Sets the given {@link ProjectBranchPath} as project/branch/path setting. */
	public abstract void setProjectBranchPath(ProjectBranchPath projectBranchPath);

	/** Marks whether this slide is a draft. */
	public void setIsDraft(boolean isDraft) {
		// Assumes slide parameters were set; a slide without parameters throws here and in the
		// hidden setter.
		slideParameters.setSlideIsDraft(isDraft);
	}

	/** Marks whether this slide is hidden. */
	public void setIsHidden(boolean isHidden) {
		slideParameters.setSlideIsHidden(isHidden);
	}

	@Nullable
	public String getId() {
		return id;
	}

	/**
	 * Replaces all project or project/branch/path parameters (set by reflection) that refer to the project of the old
	 * default settings with the new default settings.
	 */
	public void updateDefaultProjectBranchPath(ProjectBranchPath oldDefaultSettings, ProjectBranchPath newDefaultSettings) {
		// Equal settings mean nothing would change, so the reflective pass is skipped.
		if (oldDefaultSettings.equals(newDefaultSettings)) {
			return;
		}

		T slideParameters = getSlideParameters();
		for (EReportSlide.SlideParameterDescriptor descriptor : getSlideType().parameterDescriptors) {
			if (descriptor.type() == ESlideOptionType.PROJECT_BRANCH_PATH || descriptor.type() == ESlideOptionType.PROJECT) {
				// The descriptor name must equal a field name of the parameters class, and that
				// field must hold a ProjectBranchPath, or the cast fails.
				Field parameterField = ReflectionUtils.getField(slideParameters.getClass(), descriptor.name());
				parameterField.setAccessible(true);
				try {
					ProjectBranchPath oldSetting = (ProjectBranchPath) parameterField.get(slideParameters);
					// Matching is by project id only, so a parameter on another branch or path of
					// the old default project is also replaced by the full new default. A null
					// stored setting throws.
					if (oldDefaultSettings.getProjectId().equals(oldSetting.getProjectId())) {
						parameterField.set(slideParameters, newDefaultSettings);
					}
				} catch (IllegalAccessException e) {
					LOGGER.error("Error trying to apply new default project for parameter " + descriptor.type(), e);
				}

			}
		}
	}
}
