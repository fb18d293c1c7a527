/*
 * Jackson-bound pair of physical locations for one result; getResultLocation chooses which of the
 * two to report.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoslynLocation {

	@JsonProperty("analysisTarget")
	private RoslynPhysicalLocation analysisTarget;

	@JsonProperty("resultFile")
	private RoslynPhysicalLocation resultFile;

	public RoslynPhysicalLocation getAnalysisTarget() {
		return analysisTarget;
	}

	public void setAnalysisTarget(RoslynPhysicalLocation analysisTarget) {
		this.analysisTarget = analysisTarget;
	}

	public RoslynPhysicalLocation getResultFile() {
		return resultFile;
	}

	public void setResultFile(RoslynPhysicalLocation resultFile) {
		this.resultFile = resultFile;
	}
	
	/**
	 * Prefers resultFile and falls back to analysisTarget only when resultFile is null; it returns
	 * null if both are absent.
	 */
	public RoslynPhysicalLocation getResultLocation() {
		if (resultFile == null) {
			return analysisTarget;
		}
		return resultFile;
	}

}
