package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.EFindingsExportFormat;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Options determining the format and format features of the response. Part of {@link LegacyFindingsRequestOptions}.
 */
public class LegacyFindingResponseFormatOptions {

	/** The export format parameter name. */
	public static final String EXPORT_FORMAT_PARAMETER_NAME = "format";

	/** The wrap in count parameter name. */
	public static final String INCLUDE_COUNT_INFORMATION_PARAMETER = "with-count";

	/** The wrap in count. */
	@QueryParam(INCLUDE_COUNT_INFORMATION_PARAMETER)
	@Parameter(description = "If this is true, the finding list is not returned plainly, but wrapped in in a " +
			"FindingsWithCount object, that contains additional count information.")
	private boolean wrappedInCount;

	/** The export format. */
	@QueryParam(EXPORT_FORMAT_PARAMETER_NAME)
	@Parameter(description = "Sets the export format used. If this is set, a download header will be added. If this " +
		"is not given, XML or JSON is returned as usual.")
	private EFindingsExportFormat exportFormat;

	/**
	 * False when absent, in which case the plain finding list is returned.
	 */
	public boolean isWrappedInCount() {
		return wrappedInCount;
	}

	/**
	 * Null when the parameter is absent, meaning the usual XML or JSON response. A non-null value
	 * makes the response a download.
	 */
	public EFindingsExportFormat getExportFormat() {
		return exportFormat;
	}
}
