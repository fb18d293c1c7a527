/*
 * Catalogs every report slide type, pairing each slide class with its display name, its preview
 * image path and a list of parameter descriptors for the frontend. Each constant's constructor
 * reads the parameters class by reflection, keeps only fields annotated with @SlideParameter and
 * builds one SlideParameterDescriptor per field. This runs while the enum class initializes, so a
 * duplicate parameter name breaks loading of the whole enum, not just one constant. Slide classes
 * return their constant from getSlideType; e.g. AssessmentTrendChartSlide returns
 * ASSESSMENT_TREND.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/** Different report slide types. */
@ExportToTypeScript
public enum EReportSlide {

	/**
	 * Each entry gives the slide class, the parameters class, the display name and the image file
	 * name relative to the previews folder.
	 */
	TITLE(TitleSlide.class, TitleSlide.TitleSlideParameters.class, "Title", "title-slide.png"),
	SECTION_TITLE(SectionTitleSlide.class, SectionTitleSlide.SectionTitleSlideParameters.class, "Section Title", "section-title-slide.png"),
	METRIC_ASSESSMENT(MetricBarChartSlide.class, MetricBarChartSlide.MetricBarChartSlideParameters.class, "Metric Bar Chart", "metric-bar-chart-slide.png"),
	SYSTEM_QUALITY_OVERVIEW(SystemQualityOverviewSlide.class,
			SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class, "System Quality Overview",
			"system-quality-overview-slide.png"),
	FINDING_DETAIL(FindingDetailSlide.class, FindingDetailSlide.FindingDetailSlideParameters.class, "Finding Detail", "findings-detail-slide.png"),
	METRIC_TREND(MetricTrendChartSlide.class,
			MetricTrendChartSlide.MetricTrendChartSlideParameters.class,
			"Metric Trend Chart", "metric-trend-chart-slide.png"),
	ASSESSMENT_TREND(AssessmentTrendChartSlide.class,
			AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class,
			"Assessment Trend Chart", "assessment-trend-chart-slide.png"),
	METRIC_TREEMAP(MetricTreemapSlide.class,
			MetricTreemapSlide.MetricTreemapSlideParameters.class,
			"Metric Treemap", "metric-treemap-slide.png"),
	TEST_GAP_TREEMAP(TestGapTreemapSlide.class,
			TestGapTreemapSlide.TestGapTreemapSlideParameters.class,
			"Test Gap Treemap", "test-gap-treemap-slide.png"),
	TASK_DETAIL(TaskDetailSlide.class, TaskDetailSlide.TaskDetailSlideParameters.class, "Task Detail", "task-detail-slide.png"),
	TASKS(TasksSlide.class, TasksSlide.TasksSlideParameters.class, "Quality Tasks", "tasks-slide.png"),
	IMAGE(ImageSlide.class, ImageSlide.ImageSlideParameters.class, "Image", "image-slide.png"),
	MARKDOWN(MarkdownSlide.class, MarkdownSlide.MarkdownSlideParameters.class, "Markdown", "custom-slide.png");

	/**
	 * The slide implementation to use.
	 */
	public final Class<? extends ReportSlideBase> slideClass;

	/**
	 * Folder of the slide preview images.
	 */
	private static final String REPORTS_SLIDE_PREVIEWS_FOLDER = "images/reports/slide-previews/";
	/**
	 * The user visible name of the slide.
	 */
	public final String userVisibleName;
	/**
	 * The file name of the preview image of the slide.
	 */
	public final String previewImageFileName;

	/**
	 * The json parameter names of the specific slide, which apply for export.
	 */
	public final UnmodifiableList<SlideParameterDescriptor> parameterDescriptors;

	/** Constructor. */
	EReportSlide(Class<? extends ReportSlideBase> slideClass,
				 Class<? extends SlideParametersBase> slideParameterClass,
				 String userVisibleName, String previewImageFileName) {
		this.slideClass = slideClass;
		this.userVisibleName = userVisibleName;
		// Stores the full relative path, e.g. "title-slide.png" becomes
		// "images/reports/slide-previews/title-slide.png".
		this.previewImageFileName = REPORTS_SLIDE_PREVIEWS_FOLDER + previewImageFileName;
		// The parameters class is only read here and not kept; only its descriptors remain.
		this.parameterDescriptors = collectAnnotatedParameters(slideParameterClass);
	}

	private static UnmodifiableList<SlideParameterDescriptor> collectAnnotatedParameters(Class<?> parametersClass) {
		List<SlideParameterDescriptor> descriptors = new ArrayList<>();
		Set<String> seenParameterNames = new HashSet<>();

		// Descriptors keep the order in which getAllFields yields the fields.
		ReflectionUtils.getAllFields(parametersClass).forEach(field -> {
			var annotation = field.getAnnotation(SlideParameter.class);
			// Unannotated fields such as serialVersionUID produce no descriptor.
			if (annotation == null) {
				return;
			}
			// Set.add returns false for a name already seen, so two annotated fields with one name
			// throw instead of giving the frontend two parameters with the same key.
			if (!seenParameterNames.add(field.getName())) {
				throw new UnsupportedOperationException(
						"Field " + field.getName() + " is already present for parameter class " +
								parametersClass.getSimpleName());
			}
			// The descriptor name is the Java field name; formattedName, type and inputHint come
			// straight from the annotation.
			descriptors.add(new SlideParameterDescriptor(field.getName(), annotation.formattedName(),
					annotation.type(), annotation.inputHint()));
		});

		// Every reader of the constant shares this list, so it is made unmodifiable.
		return CollectionUtils.asUnmodifiable(descriptors);
	}

	/** Descriptor for a slide parameter, to be used to convert to the parameter structure for the frontend. */
	@ExportToTypeScript
	public record SlideParameterDescriptor(
			@JsonProperty("name") String name,
			@JsonProperty("formattedName") String formattedName,
			@JsonProperty("type") ESlideOptionType type,
			@JsonProperty("inputHint") String inputHint) {
	}
}
