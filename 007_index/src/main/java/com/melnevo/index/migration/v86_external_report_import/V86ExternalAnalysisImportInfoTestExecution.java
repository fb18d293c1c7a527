/*
 * Import info attaching one test execution record, with its duration, result and message, to a
 * uniform path that the base constructor null-checks and interns before the record is stored.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;

/**
 * An execution of a test.
 */

public class V86ExternalAnalysisImportInfoTestExecution extends V86ExternalAnalysisImportInfo<V66TestExecution> {
	private static final long serialVersionUID = 1L;

	/** The actual execution information. */
	private final V66TestExecution testExecution;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoTestExecution(String uniformPath, V66TestExecution testExecution) {
		super(uniformPath);
		this.testExecution = testExecution;
	}
}
