/*
 * Defines the title slide: its parameters hold title and subtitle text plus ids for a banner image
 * and a company logo, and its render result carries the two image URLs. The convenience
 * constructor builds and attaches parameters directly, while reset runs the base reset and then
 * overwrites the title with the report's name. As an IImageUsingSlide it reports its two image
 * ids, which default to bundled image paths. A placeholder enum lists tokens whose toString gives
 * the literal brace text to use in a title.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactParameters;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** A report slide that only renders a title. */
@IndexValueClass(containedInBackup = true)
public class TitleSlide extends ReportSlideBase<TitleSlide.TitleSlideParameters, TitleSlide.TitleSlideResult>
		implements IImageUsingSlide {
	private static final long serialVersionUID = 1L;

	/** Constructor required for deserialization. */
	public TitleSlide() {
	}

	/** Creates a new title slide. */
	public TitleSlide(String id, String title, String subTitle) {
		// The id is set first, and the parameters are filled completely before setSlideParameters
		// attaches them; the single subTitle string goes into subTitles unchanged.
		setId(id);
		TitleSlideParameters slideParameters = new TitleSlideParameters();
		slideParameters.setTitle(title);
		slideParameters.setSubTitles(subTitle);
		setSlideParameters(slideParameters);
	}

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TITLE;
	}

	@Override
	public void reset(QualityArtifactParameters report, boolean fromTemplate) {
		// The base reset runs first, so the title assigned next is the final value; the title
		// becomes report.name() whether or not fromTemplate is set.
		super.reset(report, fromTemplate);
		getSlideParameters().setTitle(report.name());
	}

	@Override
	public List<String> getUsedImageIds() {
		// Returns the logo id first, then the banner id, in a fixed-size list from Arrays.asList
		// that keeps a null entry if either id is null.
		return Arrays.asList(getSlideParameters().getCompanyLogoId(), getSlideParameters().getHeaderImageId());
	}

	/** The parameters for this title slide. */
	@IndexValueClass(containedInBackup = true)
	public static class TitleSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;
		/**
		 * Used as the initial field values, so a slide with no uploaded images reports these
		 * relative paths as its image ids.
		 */
		@VisibleForTesting
		public static final String DEFAULT_TITLE_COVER_STRIP = "images/reports/report-cover-strip.jpg";

		@VisibleForTesting
		public static final String DEFAULT_TITLE_CQSE_LOGO = "images/reports/cqse-logo.png";

		@JsonProperty("title")
		@SlideParameter(formattedName = "Presentation Title", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String title;

		@JsonProperty("subTitles")
		@SlideParameter(formattedName = "Subtitles", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String subTitles;

		@JsonProperty("headerImageId")
		@SlideParameter(formattedName = "Banner Image", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String headerImageId = DEFAULT_TITLE_COVER_STRIP;

		@JsonProperty("companyLogoId")
		@SlideParameter(formattedName = "Company Logo", inputHint = "", type = ESlideOptionType.IMAGE_UPLOAD)
		private String companyLogoId = DEFAULT_TITLE_CQSE_LOGO;

		/**
		 * A title slide never points at a project, so no project check applies to it.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}

		public void setTitle(String title) {
			this.title = title;
		}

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

	/** The rendering result for the title slide. */
	@IndexValueClass(containedInBackup = true)
	public static class TitleSlideResult extends SlideRenderDataBase {
		private static final long serialVersionUID = 1L;

		/**
		 * Shared by the field annotations and the creator parameters so that writing and reading
		 * use the same keys; renaming only one side would break round-tripping.
		 */
		private static final String HEADER_IMAGE_URL_PROPERTY = "headerImageUrl";
		private static final String COMPANY_LOGO_URL_PROPERTY = "companyLogoUrl";

		@JsonProperty(HEADER_IMAGE_URL_PROPERTY)
		public final String headerImageUrl;

		@JsonProperty(COMPANY_LOGO_URL_PROPERTY)
		public final String companyLogoUrl;

		/** The constructor. */
		@JsonCreator
		public TitleSlideResult(@JsonProperty(HEADER_IMAGE_URL_PROPERTY) String headerImageUrl,
								@JsonProperty(COMPANY_LOGO_URL_PROPERTY) String companyLogoUrl) {
			this.headerImageUrl = headerImageUrl;
			this.companyLogoUrl = companyLogoUrl;
		}

	}

	/** Provides a list of placeholders that can be used in the title of a title slide. */
	@ExportToTypeScript
	public enum ETitleSlidePlaceholders {
		/**
		 * Each constant holds the brace token that a user types into the title.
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

		/**
		 * Returns the token rather than the constant name, e.g. PROJECT_NAME gives
		 * "{project_name}".
		 */
		@Override
		public String toString() {
			return placeholder;
		}
	}
}
