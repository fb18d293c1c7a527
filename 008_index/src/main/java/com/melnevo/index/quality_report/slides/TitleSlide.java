package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityReportParameters;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A title slide with a header image and a company logo.
 */
@IndexValueClass(containedInBackup = true)
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, TitleSlide.TitleSlideResult> implements IImageUsingSlide {

	private static final long serialVersionUID = 1L;

	/** Creates a title slide without parameters. */
	public TitleSlide() {
	}

	/**
	 * Creates a title slide with the given id, title and subtitle.
	 */
	public TitleSlide(String id, String title, String subTitle) {
		// Sets the id before the parameters so the slide is identifiable once they are attached.
		this.setId(id);
		// Image ids start at the bundled defaults because the new parameters object uses its field
		// initializers.
		TitleSlideParameters slideParameters = new TitleSlideParameters();
		slideParameters.setTitle((title));
		slideParameters.setSubTitles(subTitle);
		this.setSlideParameters(slideParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	@Override
	public void reset(QualityReportParameters report, boolean fromTemplate) {
		super.reset(report, fromTemplate);
		// After the base reset, the title is replaced with the report name, dropping any custom
		// title.
		this.getSlideParameters().setTitle(report.name());
	}

	/** Not relevant for a title slide. */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Nothing to do here
	}

	@Override
	public List<String> getUsedImageIds() {
		// Both ids are always returned, including the default bundled image paths; either may be
		// null if cleared.
		return Arrays.asList(getSlideParameters().getCompanyLogoId(), getSlideParameters().getHeaderImageId());
	}

	/**
	 * Parameters for the title slide.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TitleSlideParameters extends SlideParametersBase {

		/**
		 * Instances are serialized, so changing the class layout without bumping this value can
		 * break reading stored slides.
		 */
		private static final long serialVersionUID = 1L;

		/** Default title image for the cover.  */
		@VisibleForTesting
		public static final String DEFAULT_TITLE_COVER_STRIP = "images/reports/report-cover-strip.jpg";

		/** Default logo for the title cover. */
		@VisibleForTesting
		public static final String DEFAULT_TITLE_CQSE_LOGO = "images/reports/cqse-logo.png";

		/**
		 * The title shown on the title slide. Supports Markdown formatting.
		 */
		@JsonProperty("title")
		@SlideParameter(formattedName = "Presentation Title", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String title;

		/**
		 * The subtitles shown on the title slide. Supports Markdown formatting.
		 */
		@JsonProperty("subTitles")
		@SlideParameter(formattedName = "Subtitles", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String subTitles;

		/**
		 * ID of the image to use as the header image
		 */
		@JsonProperty("headerImageId")
		@SlideParameter(formattedName = "Banner Image", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String headerImageId = DEFAULT_TITLE_COVER_STRIP;

		/**
		 * ID of the image to use as the company logo
		 */
		@JsonProperty("companyLogoId")
		@SlideParameter(formattedName = "Company Logo", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String companyLogoId = DEFAULT_TITLE_CQSE_LOGO;;

		/** {@inheritDoc} */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A title slide depends on no project, so project changes never trigger its recompute.
			return Collections.emptyList();
		}

		/** @see TitleSlideParameters#title */
		public void setTitle(String title) {
			this.title = title;
		}

		/** @see TitleSlideParameters#subTitles */
		public void setSubTitles(String subTitles) {
			this.subTitles = subTitles;
		}

		public String getHeaderImageId() {
			return headerImageId;
		}

		public String getCompanyLogoId() {
			return companyLogoId;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * Render data contains the final URLs of the title slide's images.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TitleSlideResult extends SlideRenderDataBase {

		/**
		 * Instances are serialized, so changing the class layout without bumping this value can
		 * break reading stored slides.
		 */
		private static final long serialVersionUID = 1L;

		/** Property name constant of the header image URL in the json data */
		private static final String HEADER_IMAGE_URL_PROPERTY = "headerImageUrl";

		/** Property name constant of the company logo URL in the json data */
		private static final String COMPANY_LOGO_URL_PROPERTY = "companyLogoUrl";

		/** The URL of the header image */
		@JsonProperty(HEADER_IMAGE_URL_PROPERTY)
		public final String headerImageUrl;

		/** The URL of the company logo */
		@JsonProperty(COMPANY_LOGO_URL_PROPERTY)
		public final String companyLogoUrl;

		@JsonCreator
		public TitleSlideResult(@JsonProperty(HEADER_IMAGE_URL_PROPERTY) String headerImageUrl,
								@JsonProperty(COMPANY_LOGO_URL_PROPERTY) String companyLogoUrl) {
			// These are resolved image URLs, unlike the image ids kept in the parameters.
			this.headerImageUrl = headerImageUrl;
			this.companyLogoUrl = companyLogoUrl;
		}
	}

	/**
	 * Placeholders that can be used in the texts of the title slide.
	 */
	@ExportToTypeScript
	public enum ETitleSlidePlaceholders {

		/**
		 * Each placeholder text is replaced in the title slide texts; changing a string breaks
		 * titles that already contain the old one.
		 */
		START_DATE("{start_date}"),
		END_DATE("{end_date}"),
		START_BASELINE_NAME("{start_name}"),
		END_BASELINE_NAME("{end_name}"),
		PROJECT_NAME("{project_name}"),
		REPORT_CREATION_DATE("{report_creation_date}");

		private final String placeholder;

		ETitleSlidePlaceholders(String placeholder) {
			this.placeholder = placeholder;
		}

		@Override
		public String toString() {
			// Returns the literal placeholder text, so string concatenation or matching uses this
			// form, not the constant name.
			return placeholder;
		}
	}
}
