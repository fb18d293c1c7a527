package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The analysis tool of a Roslyn report's run (e.g. the C# compiler with its analyzers). */
public class RoslynAnalysisTool {

	@JsonProperty("name")
	private String name;

	@JsonProperty("version")
	private String version;

	/** Returns the name of the tool. */
	public String getName() {
		return name;
	}

	/** Returns the version of the tool. */
	public String getVersion() {
		return version;
	}
}
