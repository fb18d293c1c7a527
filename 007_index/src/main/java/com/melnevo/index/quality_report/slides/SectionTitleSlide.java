package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Shows a sub-title slide with [Sub-Title]. */
@IndexValueClass(containedInBackup = true)
public class SectionTitleSlide
		extends ReportSlideBase<SectionTitleSlide.SectionTitleSlideParameters, SlideRenderDataBase> {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifies this slide as a section title slide.
	 */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.SECTION_TITLE;
	}
	
	/** [Sub-Title Slide] parameters for the report. */
	@IndexValueClass(containedInBackup = true)
	public static class SectionTitleSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;

		/** The text for this sub-title slide */
		@SlideParameter(formattedName = "Headline", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("title")
		private String title;

		/** The color of the title */
		@SlideParameter(formattedName = "Font Color", inputHint = "", type = ESlideOptionType.COLOR)
		@JsonProperty("color")
		private String color;

		/** The font size of the title */
		@SlideParameter(formattedName = "Font Size", inputHint = "", type = ESlideOptionType.SIZE)
		@JsonProperty("size")
		private int size;
		
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A section title shows no project data, so it never references a project.
			return Collections.emptyList();
		}

		/** Overwrite the slide title */
		public void setTitle(String title) {
			this.title = title;
		}

		/** Change the color of the title */
		public void setColor(String color) {
			this.color = color;
		}

		/** Change the font size of the title */
		public void setSize(int size) {
			this.size = size;
		}
		
	}
}
