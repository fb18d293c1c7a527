/*
 * Import info attaching test details, such as source path and content, to one uniform path; the
 * details object is stored as given after the base constructor interns the path.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;

/**
 * Details about a test
 */

public class V86ExternalAnalysisImportInfoTestDetails extends V86ExternalAnalysisImportInfo<V66TestDetails> {
	private static final long serialVersionUID = 1L;

	/** The actual details. */
	private final V66TestDetails testDetails;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoTestDetails(String uniformPath, V66TestDetails testDetails) {
		super(uniformPath);
		this.testDetails = testDetails;
	}
}
