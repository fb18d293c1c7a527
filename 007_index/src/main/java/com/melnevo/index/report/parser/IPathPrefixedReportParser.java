package com.melnevo.index.report.parser;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Used to set a prefix of the original files to re-attach interfile context
 */
public interface IPathPrefixedReportParser {

	/**
	 * Set prefix to the original files.
	 * Useful for report parsers which parse multiple files in a single
	 * report and therefore allow to restore interfile context.
	 */
	public void setPathPrefix(@Nullable String pathPrefix);

}
