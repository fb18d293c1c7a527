/*
 * Renders a trend chart slide for a single assessment, answering the base renderer's questions for
 * comments, project branch path and metric names from the slide's stored parameters. Exactly one
 * metric, named after the assessment, is charted.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.Collections;
import java.util.List;

public class AssessmentTrendChartSlideRenderer extends
        TrendChartSlideRendererBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters> {
    public AssessmentTrendChartSlideRenderer(
            SlideRenderContext<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters> slideRenderContext) {
        super(slideRenderContext);
    }

    @Override
    protected List<ISlideComment> getComments() {
        return getParameters().getComments();
    }

    @Override
    protected ProjectBranchPath getProjectBranchPath() {
        return getParameters().getProjectBranchPath();
    }

    @Override
    protected List<String> getMetricNames() {
        return Collections.singletonList(getParameters().getAssessmentName());
    }

    @Override
    protected String getMetricColor(String metricName) {
        // Returns null for every metric name, so no color is set by this renderer.
        return null;
    }

}
