/*
 * Feeds the shared trend chart rendering in TrendChartSlideRendererBase with metric-specific
 * inputs, all read from the slide parameters: metric names, per-metric colors, the project path
 * and the comments.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.TrendChartMetric;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Renders a {@link MetricTrendChartSlide}.
 */
public class MetricTrendChartSlideRenderer extends
		TrendChartSlideRendererBase<MetricTrendChartSlide.MetricTrendChartSlideParameters> {

	/** Creates a new instance. */
	public MetricTrendChartSlideRenderer(
			SlideRenderContext<MetricTrendChartSlide.MetricTrendChartSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	protected List<String> getMetricNames() {
		return getParameters().getMetricNames();
	}

	@Override
	protected String getMetricColor(String metricName) {
		// Linear search by name through the slide metrics; the first match wins. Example: a name
		// absent from the slide metrics gives index -1 and returns null, leaving the color choice
		// to the caller.
		List<TrendChartMetric> slideMetrics = getParameters().getSlideMetrics();
		int index = CollectionUtils.indexOfFirstMatch(slideMetrics, slideMetric -> slideMetric.getName().equals(metricName));
		if (index == -1) {
			return null;
		}
		return slideMetrics.get(index).getColor();
	}

	@Override
	protected ProjectBranchPath getProjectBranchPath() {
		return getParameters().getProjectBranchPath();
	}

	@Override
	protected List<ISlideComment> getComments() {
		return getParameters().getComments();
	}
}
