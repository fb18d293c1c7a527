package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.write.EExternalDataExportGranularity;
import com.melnevo.index.backup.write.EExternalDataExportTarget;

/**
 * One set of options specifying which external uploaded data a backup export should include.
 */
record ExternalDataExportOption(
		EExternalDataExportGranularity granularity,
		EExternalDataExportTarget target,
		String exportOptionDate,
		String branchPattern,
		String partitionPattern,
		String projectPattern
) {
}
