/*
 * Import info attaching external process step information to one uniform path, stored as given;
 * the base constructor throws a NullPointerException for a null path and interns it.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalProcessStepInfo;

/**
 * Process step information for a uniform path.
 */

public class V86ExternalAnalysisImportInfoProcessStepInfo
		extends V86ExternalAnalysisImportInfo<V48ExternalProcessStepInfo> {
	private static final long serialVersionUID = 1L;

	private final V48ExternalProcessStepInfo processInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoProcessStepInfo(String path, V48ExternalProcessStepInfo processInfo) {
		super(path);
		this.processInfo = processInfo;
	}
}
