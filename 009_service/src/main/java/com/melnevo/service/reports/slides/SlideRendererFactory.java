/*
 * Maps a slide type to its renderer. It builds one render context from the render info, the slide
 * parameters, the report's quality artifact profile and the report id, then hands that context to
 * the renderer class chosen for the type. The caller then calls createSlideResult on the returned
 * renderer to produce the render data.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.index.ISlideRenderInfo;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

/**
 * Factory to obtain the corresponding renderer for the {@link EReportSlide}
 * type.
 */
public class SlideRendererFactory {

	/** create the slide renderer */
	public static <T extends SlideParametersBase> ISlideRenderer createRender(ISlideRenderInfo renderInfo,
			EReportSlide type, T parameters, QualityReport report) {

		// The raw type lets one context feed every renderer whatever its parameter type; matching
		// the parameters object to the slide type is left to the caller.
		SlideRenderContext slideRenderContext = new SlideRenderContext<>(renderInfo, parameters,
				report.getQualityArtifactProfile(), report.getMetaInfo().getId());
		// A switch expression over an enum without a default must cover every constant to compile,
		// so each new slide type needs a case here.
		return switch (type) {
		case TITLE: {
			yield new TitleSlideRenderer(slideRenderContext);
		}
		case SECTION_TITLE: {
			yield new SectionTitleSlideRenderer(slideRenderContext);
		}
		case METRIC_ASSESSMENT: {
			yield new MetricBarChartSlideRenderer(slideRenderContext);
		}
		case SYSTEM_QUALITY_OVERVIEW: {
			yield new SystemQualityOverviewSlideRenderer(slideRenderContext);
		}
		case FINDING_DETAIL: {
			yield new FindingsDetailSlideRenderer(slideRenderContext);
		}
		case METRIC_TREND: {
			yield new MetricTrendChartSlideRenderer(slideRenderContext);
		}
		case ASSESSMENT_TREND: {
			yield new AssessmentTrendChartSlideRenderer(slideRenderContext);
		}
		case TEST_GAP_TREEMAP: {
			yield new TestGapTreemapSlideRenderer(slideRenderContext);
		}
		case TASK_DETAIL: {
			yield new TaskDetailSlideRenderer(slideRenderContext);
		}
		case TASKS: {
			yield new TasksSlideRenderer(slideRenderContext);
		}
		case IMAGE: {
			yield new ImageSlideRenderer(slideRenderContext);
		}
		case MARKDOWN: {
			yield new MarkdownSlideRenderer(slideRenderContext);
		}
		case METRIC_TREEMAP: {
			yield new MetricTreemapSlideRenderer(slideRenderContext);
		}
		};
	}
}
