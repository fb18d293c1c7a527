package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A callout written onto a report slide: a box holding a text, with a tail that points to a spot of the slide.
 * Coordinates are in pixels of the slide.
 *
 * @param box
 *            the box that holds the text
 * @param tailTip
 *            the spot the tail of the callout points to
 * @param text
 *            the text of the callout
 */
@IndexValueClass(containedInBackup = true)
public record SlideCallout(@JsonProperty("box") Rectangle box, @JsonProperty("tailTip") Point tailTip,
		@JsonProperty("text") String text) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * A rectangle given by its upper left corner and its size.
	 *
	 * @param x
	 *            the left edge
	 * @param y
	 *            the upper edge
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	@IndexValueClass(containedInBackup = true)
	public record Rectangle(@JsonProperty("x") int x, @JsonProperty("y") int y, @JsonProperty("width") int width,
			@JsonProperty("height") int height) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A point of the slide.
	 *
	 * @param x
	 *            the horizontal position
	 * @param y
	 *            the vertical position
	 */
	@IndexValueClass(containedInBackup = true)
	public record Point(@JsonProperty("x") int x, @JsonProperty("y") int y) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
