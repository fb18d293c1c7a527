package com.melnevo.index.migration.v86_external_report_import;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A single report.
 */
public class V86ExternalAnalysisImportInfoReportMigrated extends V86ExternalAnalysisImportInfo<String> {
	private static final long serialVersionUID = 1L;

	/** Report content to be stored in the external reports index. */
	private final String reportContent;

	/** Path prefix within directory to be removed on upload. */
	private final String pathPrefix;

	/** Report format. */
	private final String reportFormat;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoReportMigrated(String uniformPath, String pathPrefix, String reportFormat,
			String reportContent) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// A null prefix becomes an empty string; the format and content are kept as given.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reportContent = reportContent;
	}
}
