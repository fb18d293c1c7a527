package org.solmerio.lib.commons.graph;

/** The output formats that {@link GraphvizGenerator} can render a graph into. */
public enum EGraphvizOutputFormat {

	/** Portable Network Graphics (raster image). */
	PNG("png"),

	/** Scalable Vector Graphics (XML based vector image). */
	SVG("svg");

	/** The file extension, which is also the name of the format for Graphviz (option {@code -T}). */
	private final String fileExtension;

	/** Constructor. */
	EGraphvizOutputFormat(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/** Returns the file extension (without dot), e.g. {@code "png"}. This is also the format name used by Graphviz. */
	public String getFileExtension() {
		return fileExtension;
	}
}
