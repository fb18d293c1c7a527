/*
 * Holds one ExecutionUnit as an external analysis result; unlike the final-field results, it can
 * be replaced after construction.
 */
package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.test.IndexValueClass;

/** External analysis result holding {@link ExecutionUnit}s */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultExecutionUnit extends ExternalAnalysisResult<ExecutionUnit> {

	private static final long serialVersionUID = 1L;

	private ExecutionUnit executionUnit;

	public ExternalAnalysisResultExecutionUnit(ExecutionUnit executionUnit) {
		this.executionUnit = executionUnit;
	}

	@Override
	public ExecutionUnit getData() {
		return executionUnit;
	}

	/**
	 * Replaces the held unit, so later getData calls return the new one; this is why the field is
	 * not final.
	 */
	public void setData(ExecutionUnit executionUnit) {
		this.executionUnit = executionUnit;
	}
}
