package com.melnevo.index.comment_analysis;

/**
 * The categories into which the comment classification sorts comments. Each has the metric partition that holds the
 * number of comment characters of the category per file.
 */
public enum ECommentCategory {

	/** A copyright or licence notice at the start of the file. */
	COPYRIGHT("comment-copyright-chars"),

	/** Another comment at the start of the file, before its first code. */
	HEADER("comment-header-chars"),

	/** A comment documenting the type, method or attribute that it stands before (or, in Python, in). */
	INTERFACE("comment-interface-chars"),

	/** A comment within the code that belongs to none of the other categories. */
	INLINE("comment-inline-chars"),

	/** A comment that heads a section of the code, e.g. a line of dashes or a comment followed by a blank line. */
	SECTION("comment-section-chars"),

	/** A comment holding a task or problem tag (e.g. TODO, FIXME). */
	TASK("comment-task-chars"),

	/** Code that was commented out. */
	CODE("commented-code-chars");

	/** The metric partition holding the number of comment characters of the category. */
	private final String metricPartition;

	ECommentCategory(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the metric partition holding the number of comment characters of the category. */
	public String getMetricPartition() {
		return metricPartition;
	}
}
