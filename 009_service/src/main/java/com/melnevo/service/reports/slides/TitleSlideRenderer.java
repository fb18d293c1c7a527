/*
 * Turns a title slide's header image and company logo parameters into the URLs held by its result,
 * resolving both the same way against the current report id.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.TitleSlide;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Renders a title slide into an {@link TitleSlide}.
 */
public class TitleSlideRenderer extends SlideRendererBase<TitleSlide.TitleSlideParameters> {

	/** Creates a renderer for the given {@link TitleSlide.TitleSlideParameters}. */
	public TitleSlideRenderer(SlideRenderContext<TitleSlide.TitleSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public TitleSlide.TitleSlideResult createSlideResult(@Nullable ReportSlideWithRenderData existingSlide) {
		return new TitleSlide.TitleSlideResult(resolveUrl(renderContext.getReportId(), getParameters().getHeaderImageId()),
				resolveUrl(renderContext.getReportId(), getParameters().getCompanyLogoId()));
	}

	/**
	 * An empty value gives an empty string. A value containing a slash is returned unchanged. Any
	 * other value is treated as an image key and expanded to a full URL under the given report id.
	 */
	private String resolveUrl(String reportId, String imageIdOrUrl) {
		if (StringUtils.isEmpty(imageIdOrUrl)) {
			return "";
		} else if (imageIdOrUrl.contains("/")) {
			// Values containing a slash are already URLs
			return imageIdOrUrl;
		}
		return ReportImageService.getFullUrlForImageKey(reportId, imageIdOrUrl);
	}

}
