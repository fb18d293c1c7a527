package com.melnevo.index.migration.v86_external_report_import;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reports.
 */

public class V86ExternalAnalysisImportInfoReportUnmigrated extends V86ExternalAnalysisImportInfo<List<String>> {
	private static final long serialVersionUID = 1L;

	/** Reports to be added to the external reports index. */
	private final List<String> reports;

	/** Path prefix within directory to be removed on upload. */
	private final String pathPrefix;

	/** Report format. */
	private final String reportFormat;

	/** Constructor. */
	private V86ExternalAnalysisImportInfoReportUnmigrated(String uniformPath, String pathPrefix, String reportFormat,
			List<String> reports) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// A null prefix becomes an empty string, so getPathPrefix never returns null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		// The list is stored as given, not copied.
		this.reports = reports;
	}

	/**
	 * Returns the reports.
	 */
	public List<String> getReports() {
		// Returns the stored list itself, so changes by callers alter this object.
		return reports;
	}

	/**
	 * Returns the pathPrefix.
	 */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Returns the reportFormat.
	 */
	public String getReportFormat() {
		return reportFormat;
	}
}
