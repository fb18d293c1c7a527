package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Slide that shows custom markdown text inside the generated slide deck
 */
@IndexValueClass(containedInBackup = true)
public class MarkdownSlide
		extends ReportSlideBase<MarkdownSlide.MarkdownSlideParameters, SlideRenderDataBase> {

	/**
	 * Part of the serialized form stored in backups; keep this value stable.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.MARKDOWN;
	}

	/**
	 * Markdown slides have no project context, so the path is ignored.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Not needed
	}

	/**
	 * Parameters for a {@link MarkdownSlide}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MarkdownSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Title that should be used for the slide.
		 */
		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title (Optional)", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle;

		/**
		 * Font size of the markdown text.
		 */
		@JsonProperty("fontSize")
		@SlideParameter(formattedName = "Font Size", type = ESlideOptionType.SIZE)
		private int fontSize;

		/**
		 * Markdown content of the slide
		 */
		@JsonProperty("markdownContent")
		@SlideParameter(formattedName = "Slide content", inputHint = "Markdown supported", type = ESlideOptionType.MULTILINE_STRING)
		private String markdownContent;

		/**
		 * Markdown content refers to no project, so the list is always empty.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}
	}
}
