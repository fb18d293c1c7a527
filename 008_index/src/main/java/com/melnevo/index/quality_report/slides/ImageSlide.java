/*
 * Describes a report slide that shows one uploaded image with an optional title and comments. The
 * slide itself supplies the slide type and, through IImageUsingSlide, the image ids it uses, read
 * from the current image id in its parameters. ImageSlideParameters holds the user-set options,
 * including the image id, and ImageSlideResult carries what is rendered: the comment render data
 * and the image path. Because the slide refers to no project, it ignores the project branch path
 * and reports no referenced projects.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Slide that shows an image
 */
@IndexValueClass(containedInBackup = true)
public class ImageSlide extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult>
		implements IImageUsingSlide {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.IMAGE;
	}

	/**
	 * Left empty because the parameters have no project branch path field, which also matches the
	 * empty list from getReferencedProjects.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Not needed
	}

	@Override
	public List<String> getUsedImageIds() {
		// Always returns a one-element list, so an unset image still yields one entry, the empty
		// string default, or null if the constructor was given null.
		return Collections.singletonList(getSlideParameters().getImageId());
	}

	/**
	 * Parameters for an {@link ImageSlide}.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class ImageSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/** Title that should be used for the slide. */
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle;

		/** Picture that should be shown */
		@JsonProperty("imageId")
		@SlideParameter(formattedName = "Image", type = ESlideOptionType.IMAGE_UPLOAD, inputHint = "Pasting an image directly into the slide is possible, too")
		private String imageId = "";

		/** The image is scaled up or down to fit the slide width if true. */
		@JsonProperty("fitToSlideWidth")
		@SlideParameter(formattedName = "Fit to slide width", type = ESlideOptionType.BOOLEAN)
		private boolean fitToSlideWidth;

		/**
		 * Comments that should be shown on the slide
		 */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<ISlideComment> comments;

		/**
		 * Used by Jackson with no arguments, after which fields are filled from the JSON
		 * properties, so a missing imageId keeps its empty-string default.
		 */
		@JsonCreator
		ImageSlideParameters() {
		}

		/** Constructor. */
		public ImageSlideParameters(String slideTitle, String imageId, List<ISlideComment> comments,
									boolean fitToSlideWidth) {
			this.slideTitle = slideTitle;
			this.imageId = imageId;
			this.comments = comments;
			this.fitToSlideWidth = fitToSlideWidth;
		}

		public String getImageId() {
			return imageId;
		}

		/**
		 * Replaces the image reference after construction, and getUsedImageIds reflects the new id
		 * on its next call.
		 */
		public void setImageId(String imageId) {
			this.imageId = imageId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			return Collections.emptyList();
		}
	}

	/** Render data for a {@link ImageSlide}. */
	@IndexValueClass(containedInBackup = true)
	public static class ImageSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The same constants name both the field annotations and the creator parameters, so
		 * serialization and deserialization use matching JSON keys.
		 */
		private static final String PROPERTY_IMAGE_PATH = "imagePath";
		private static final String PROPERTY_COMMENTS = "comments";

		/** Comments provided for this slide */
		@JsonProperty(PROPERTY_COMMENTS)
		private List<SlideCommentRenderData> comments;

		/** The path to the image. */
		@JsonProperty(PROPERTY_IMAGE_PATH)
		private String imagePath;

		/** Constructor. */
		@JsonCreator
		public ImageSlideResult(@JsonProperty(PROPERTY_COMMENTS) List<SlideCommentRenderData> comments,
								@JsonProperty(PROPERTY_IMAGE_PATH) String imagePath) {
			this.comments = comments;
			this.imagePath = imagePath;
		}

		public String getImagePath() {
			return imagePath;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}
	}
}
