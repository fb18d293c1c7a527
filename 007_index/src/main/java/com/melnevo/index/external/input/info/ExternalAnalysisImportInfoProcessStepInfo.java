/*
 * Wraps an ExternalProcessStepInfo under a given uniform path, which Jackson reads from the
 * "uniformPath" and "processInfo" properties, and turns it into an
 * ExternalAnalysisResultProcessStepInfo on request.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoProcessStepInfo
		extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	private static final String PROCESS_INFO_PROPERTY = "processInfo";

	@JsonProperty(PROCESS_INFO_PROPERTY)
	private final ExternalProcessStepInfo processInfo;

	@JsonCreator
	public ExternalAnalysisImportInfoProcessStepInfo(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(PROCESS_INFO_PROPERTY) ExternalProcessStepInfo processInfo) {
		super(uniformPath);
		this.processInfo = processInfo;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}

	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(processInfo);
	}

	@Override
	public String toString() {
		// Hands the whole object to the reflective helper rather than listing fields by hand.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
