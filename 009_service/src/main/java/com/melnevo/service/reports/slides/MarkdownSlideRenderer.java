/*
 * Provides the markdown slide renderer, whose createSlideResult returns null for every input,
 * including a non-null existing slide. As a result, this renderer produces no render data and no
 * comment data for markdown slides.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.quality_report.slides.MarkdownSlide;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

public class MarkdownSlideRenderer extends SlideRendererBase<MarkdownSlide.MarkdownSlideParameters> {

	public MarkdownSlideRenderer(
			SlideRenderContext<MarkdownSlide.MarkdownSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public SlideRenderDataBase createSlideResult(@Nullable ReportSlideWithRenderData existingSlide) throws StorageException {
		return null;
	}
	
}
