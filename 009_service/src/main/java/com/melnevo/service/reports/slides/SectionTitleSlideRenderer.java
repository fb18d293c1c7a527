/*
 * Renders section title slides, which carry no computed data: any existing slide is ignored and
 * null is returned, so prerendering records a null render-data entry for such a slide.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.quality_report.slides.SectionTitleSlide;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SectionTitleSlideRenderer
		extends SlideRendererBase<SectionTitleSlide.SectionTitleSlideParameters> {
	public SectionTitleSlideRenderer(
			SlideRenderContext<SectionTitleSlide.SectionTitleSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public SlideRenderDataBase createSlideResult(@Nullable ReportSlideWithRenderData existingSlide) {
		// no render data
		return null;
	}
}
