package com.melnevo.index.quality_report.slides;

import java.util.List;

/**
 * A report slide that shows images from the image slide index. The images that no slide uses any more are removed
 * by the image slide cleanup.
 */
public interface IImageUsingSlide {

	/** Returns the ids of the images this slide shows (an entry may be null where no image is set). */
	List<String> getUsedImageIds();
}
