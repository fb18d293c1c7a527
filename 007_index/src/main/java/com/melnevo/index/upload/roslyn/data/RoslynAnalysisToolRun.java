/*
 * Jackson-bound record of one analysis run in a Roslyn report, holding the tool, its result list
 * and an optional map of rules keyed by string.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public class RoslynAnalysisToolRun {

	@JsonProperty("tool")
	private RoslynAnalysisTool tool;

	@JsonProperty("results")
	private List<RoslynResult> results;

	/**
	 * May be null; it has no setter and is filled only through field binding, so callers must
	 * check it before use.
	 */
	@JsonProperty("rules")
	private @Nullable Map<String, RoslynRule> rules;

	public RoslynAnalysisTool getTool() {
		return tool;
	}

	public void setTool(RoslynAnalysisTool tool) {
		this.tool = tool;
	}

	public List<RoslynResult> getResults() {
		return results;
	}

	public @Nullable Map<String, RoslynRule> getRules() {
		return rules;
	}

	public void setResults(List<RoslynResult> results) {
		this.results = results;
	}
}
