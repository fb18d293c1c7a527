/*
 * Defines the compressed, virtual general-report-content index of ReportContent values; it
 * inherits its storage from ReportContentIndexBase and only narrows which report formats it
 * accepts, taking any format except the compilation database.
 */
package com.melnevo.index.resource;

import com.melnevo.index.report.EReportFormat;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Provides all report types except compilation DB.
 */
@Index(name = GeneralReportContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.VIRTUAL }, valueClasses = {
		ReportContentIndexBase.ReportContent.class })
public class GeneralReportContentIndex extends ReportContentIndexBase {

	/** Name of this index. */
	public static final String INDEX_NAME = "general-report-content";

	/**
	 * Constructor.
	 */
	public GeneralReportContentIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAcceptedReportFormat(EReportFormat format) {
		// Any other EReportFormat value, and null as well, passes this check.
		return format != EReportFormat.COMPILATION_DATABASE;
	}
}
