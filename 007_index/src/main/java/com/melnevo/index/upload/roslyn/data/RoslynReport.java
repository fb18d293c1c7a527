/*
 * Top-level Jackson-bound Roslyn report, holding a format version string and the list of analysis
 * runs, each bound to a RoslynAnalysisToolRun.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RoslynReport {

	@JsonProperty("version")
	private String version;

	@JsonProperty("runs")
	private List<RoslynAnalysisToolRun> runs;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<RoslynAnalysisToolRun> getRuns() {
		return runs;
	}

	public void setRuns(List<RoslynAnalysisToolRun> runs) {
		this.runs = runs;
	}

}
