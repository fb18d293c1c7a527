/*
 * Indexes report contents for the SAP coverage format only, reusing ReportContentIndexBase for
 * storage and narrowing its accepted formats.
 */
package com.melnevo.index.resource;

import com.melnevo.index.report.EReportFormat;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Same as {@link ReportContentIndex} but for the SAP-Scov coverage format. */
@Index(name = SapScovReportContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = { ReportContentIndexBase.ReportContent.class })
public class SapScovReportContentIndex extends ReportContentIndexBase {

	/** Index name. */
	public static final String INDEX_NAME = "scov-report-content";

	/** Constructor */
	public SapScovReportContentIndex(IStore store) {
		// The store goes to the base class unchanged; this class keeps no state of its own.
		super(store);
	}

	@Override
	protected boolean isAcceptedReportFormat(EReportFormat format) {
		// Accepts only SAP_COVERAGE; any other format, or null, yields false.
		return format == EReportFormat.SAP_COVERAGE;
	}

}
