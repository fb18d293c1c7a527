package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A slide with just a title to divide different parts of a quality report
 */
@IndexValueClass(containedInBackup = true)
public class SectionTitleSlide extends ReportSlideBase<SectionTitleSlide.SectionTitleSlideParameters, SlideRenderDataBase> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.SECTION_TITLE;
	}

	/**
	 * A section title shows no project data, so there is no project, branch or path to store.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Nothing to do here
	}

	/**
	 * Slide parameters for a blank slide with just text.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SectionTitleSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("title")
		private String title;

		@SlideParameter(formattedName = "Subtitle", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("subtitle")
		private String subtitle;

		/**
		 * An empty input hint is passed on purpose so that the option shows no hint text.
		 */
		@SlideParameter(formattedName = "Title Font Color", inputHint = "", type = ESlideOptionType.COLOR)
		@JsonProperty("titleColor")
		private String titleColor;

		@SlideParameter(formattedName = "Subtitle Font Color", inputHint = "", type = ESlideOptionType.COLOR)
		@JsonProperty("subtitleColor")
		private String subtitleColor;

		/**
		 * Without a value the size defaults to 0, because the field is a primitive int.
		 */
		@SlideParameter(formattedName = "Font Size", inputHint = "", type = ESlideOptionType.SIZE)
		@JsonProperty("size")
		private int size;

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Only static text is shown, so the slide never references a project.
			return Collections.emptyList();
		}

		/**
		 * Sets the title for the section.
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * Sets the color of the title.
		 */
		public void setTitleColor(String titleColor) {
			this.titleColor = titleColor;
		}

		/**
		 * Sets the subtitle displayed below the main title.
		 */
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		/**
		 * Sets the color of the subtitle.
		 */
		public void setSubtitleColor(String subtitleColor) {
			this.subtitleColor = subtitleColor;
		}

		/**
		 * Sets the font size.
		 */
		public void setSize(int size) {
			this.size = size;
		}
	}
}
