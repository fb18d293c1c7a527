package com.melnevo.index.migration.v123_compile_commands;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalProcessStepInfo;

/**
 * Stored form of the result holding an external process step at storage version 123.
 */
public class V123ExternalAnalysisResultProcessStepInfo extends V123ExternalAnalysisResult<V48ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	/** The process step. */
	private final V48ExternalProcessStepInfo processInfo;

	/** Constructor. */
	public V123ExternalAnalysisResultProcessStepInfo(V48ExternalProcessStepInfo processInfo) {
		this.processInfo = processInfo;
	}

	/** {@inheritDoc} */
	@Override
	public V48ExternalProcessStepInfo getData() {
		return processInfo;
	}
}
