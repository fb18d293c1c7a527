/*
 * Wraps an ExternalProcessStepInfo as an external analysis result, which getData returns
 * unchanged.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.external.ExternalProcessStepInfo;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1;

	private final ExternalProcessStepInfo processInfo;

	/**
	 * The reference is stored as passed; no copy or null check is made.
	 */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo processInfo) {
		this.processInfo = processInfo;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}
}
