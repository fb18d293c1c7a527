/*
 * Holds the JSON-bound settings for treemap outlines: depth, color, a font size and an optional
 * list of annotations, each tying a path to a label and colors. The class has no accessors, so its
 * values are set and read through JSON binding by property name.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Options to configure the treemap outlines. */
@IndexValueClass(containedInBackup = true)
public class TreeMapOutlineOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("outlineDepth")
	private int outlineDepth;

	@JsonProperty("outlineColor")
	private String outlineColor;

	/**
	 * Null when no annotations are given; a label inside an annotation may also be null.
	 */
	@JsonProperty("annotations")
	private @Nullable List<TreeMapAnnotation> annotations;

	/**
	 * Stays 24 when the JSON has no fontSize, because binding only overwrites properties that are
	 * present.
	 */
	@JsonProperty("fontSize")
	private int fontSize = 24;

	/** An annotation to render on the treemap. */
	@IndexValueClass(containedInBackup = true)
	private static class TreeMapAnnotation implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("path")
		private String path;

		@JsonProperty("label")
		private @Nullable String label;

		@JsonProperty("fontColor")
		private String fontColor;

		@JsonProperty("outlineColor")
		private String outlineColor;
	}
}
