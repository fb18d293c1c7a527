package com.melnevo.service.upload;

import com.melnevo.index.report.EReportFormat;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

public class ExternalReportUploadServiceQueryOptions
		extends
		SessionBasedExternalAnalysisServiceQueryOptions {

	/** The name of the format query parameter. */
	public static final String FORMAT_PARAMETER_NAME = "format";

	/** The name of the path-prefix query parameter. */
	public static final String PATH_PREFIX_PARAMETER_NAME = "path-prefix";

	/** The format of the uploaded report. */
	@Parameter(description = "The format of the uploaded report.", required = true)
	@QueryParam(FORMAT_PARAMETER_NAME)
	private EReportFormat format;

	/** The path prefix to apply to the uploaded report paths. */
	@Parameter(description = "The path prefix for the uploaded test artifacts." +
			" For coverage reports the covered paths are only matched against those files that have the specified " +
			"prefix within the Melnevo project. This can be used if the same package structures and classes appear " +
			"in multiple subfolders of a project." +
			" For test execution reports the prefix is prepended to the test execution names, which allows " +
			"to make otherwise ambiguous test paths unique.")
	@QueryParam(PATH_PREFIX_PARAMETER_NAME)
	private String pathPrefix;

	/** Creates options from the given parent options, format and path prefix. */
	public ExternalReportUploadServiceQueryOptions(SessionBasedExternalAnalysisServiceQueryOptions parent,
												   EReportFormat format, String pathPrefix) {
		// The parent's upload message, partition and move-to-last-commit flag are carried over,
		// and only the format and path prefix are added. This lets one set of session options be
		// turned into report-specific options.
		super(parent, parent.getUploadMessage(), parent.getPartition(), parent.isMoveToLastCommit());
		this.format = format;
		this.pathPrefix = pathPrefix;
	}

	/** Default constructor. */
	public ExternalReportUploadServiceQueryOptions() {
	}

	/** Retrieves the given format. */
	public EReportFormat getFormat() {
		// This may be null if the "format" query parameter was missing. The upload service calls
		// methods on it without a null check.
		return format;
	}

	/** Retrieves the given path prefix. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Sets the format. */
	public void setFormat(EReportFormat format) {
		this.format = format;
	}

	/** Sets the path prefix. */
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}
}
