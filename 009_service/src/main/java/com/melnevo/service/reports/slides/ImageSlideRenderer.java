/*
 * Renders an image slide by turning the slide's image id into the full URL of the image stored for
 * this report. It also attaches the slide comments, which are rendered without a project branch
 * path.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.ImageSlide;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class ImageSlideRenderer extends SlideRendererBase<ImageSlide.ImageSlideParameters> {

	public ImageSlideRenderer(
			SlideRenderContext<ImageSlide.ImageSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public ImageSlide.ImageSlideResult createSlideResult(@Nullable ReportSlideWithRenderData existingSlide) throws StorageException {
		String imageId = getParameters().getImageId();
		// A null image id fails this assertion before any URL is built.
		CCSMAssert.isNotNull(imageId, "Image name must not be null.");
		return new ImageSlide.ImageSlideResult(
				getSlideCommentRenderData(null, getParameters().getComments()),
				ReportImageService.getFullUrlForImageKey(renderContext.getReportId(), imageId));
	}

}
