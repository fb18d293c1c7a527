package com.melnevo.index.migration.v123_compile_commands;

/**
 * Stored form of an uploaded external report at storage version 123: the content of the report with its format
 * and the prefix prepended to its paths.
 */
public class V123ExternalAnalysisResultReport extends V123ExternalAnalysisResult<String> {

	private static final long serialVersionUID = 1L;

	/** The content of the report. */
	private final String reportContent;

	/** The prefix prepended to the paths in the report. */
	private final String pathPrefix;

	/** The format of the report. */
	private final String reportFormat;

	/** Constructor. */
	public V123ExternalAnalysisResultReport(String reportContent, String pathPrefix, String reportFormat) {
		this.reportContent = reportContent;
		this.pathPrefix = pathPrefix;
		this.reportFormat = reportFormat;
	}

	/** {@inheritDoc} */
	@Override
	public String getData() {
		return reportContent;
	}
}
