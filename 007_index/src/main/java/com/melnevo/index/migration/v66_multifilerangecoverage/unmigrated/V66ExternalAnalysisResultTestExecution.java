/*
 * Serializable result wrapper that pairs one test execution record with the external analysis
 * result base type, exposing the record through a public final field set once in the constructor.
 */
package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * An execution of a test.
 */
public class V66ExternalAnalysisResultTestExecution extends MigratedV48ExternalAnalysisResult<V66TestExecution> {

	private static final long serialVersionUID = 1L;

	/** The actual execution information. */
	public final V66TestExecution testExecution;

	/** Constructor */
	public V66ExternalAnalysisResultTestExecution(V66TestExecution testExecution) {
		this.testExecution = testExecution;
	}

	@Override
	public V66TestExecution getData() {
		return null;
	}
}
