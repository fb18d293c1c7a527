/*
 * Report-content index for compilation database reports; it hands the store to
 * ReportContentIndexBase and only narrows which report format that base accepts.
 */
package com.melnevo.index.resource;

import com.melnevo.index.report.EReportFormat;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = CompileCommandReportContentIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.VIRTUAL}, valueClasses = ReportContentIndexBase.ReportContent.class)
public class CompileCommandReportContentIndex extends ReportContentIndexBase {

	public static final String INDEX_NAME = "compile-command-report-content";

	public CompileCommandReportContentIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAcceptedReportFormat(EReportFormat format) {
		// Only COMPILATION_DATABASE returns true, so reports in every other EReportFormat are
		// rejected by this index.
		return format == EReportFormat.COMPILATION_DATABASE;
	}
}
