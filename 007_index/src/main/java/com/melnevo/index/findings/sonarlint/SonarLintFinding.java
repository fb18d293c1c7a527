/*
 * Immutable, serializable copy of a SonarLint Issue's message, rule key and four nullable position
 * values. The of factory fills it from the Issue's getters, and the getters return the stored
 * values unchanged.
 */
package com.melnevo.index.findings.sonarlint;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;

/** Intermediate class to delay calculation of offsets until {@link SonarLintFindingsSynchronizer} has the input files. */
@IndexValueClass
public class SonarLintFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;
	private final String ruleKey;
	/**
	 * A null start line makes SonarLintFindingsSynchronizerBase build a path-only ElementLocation
	 * instead of a text region.
	 */
	private final @Nullable Integer startLine;
	private final @Nullable Integer startLineOffset;
	private final @Nullable Integer endLine;
	private final @Nullable Integer endLineOffset;

	public SonarLintFinding(String message, String ruleKey, @Nullable Integer startLine, @Nullable Integer startLineOffset, @Nullable Integer endLine, @Nullable Integer endLineOffset) {
		this.message = message;
		this.ruleKey = ruleKey;

		this.startLine = startLine;
		this.startLineOffset = startLineOffset;
		this.endLine = endLine;
		this.endLineOffset = endLineOffset;
	}

	public static SonarLintFinding of(Issue issue) {
		// Copies the Issue's values in the constructor's argument order, without checking for
		// nulls.
		return new SonarLintFinding(issue.getMessage(), issue.getRuleKey(), issue.getStartLine(), issue.getStartLineOffset(), issue.getEndLine(), issue.getEndLineOffset());
	}

	public String getMessage() {
		return message;
	}

	public String getRuleKey() {
		return ruleKey;
	}

	public @Nullable Integer getStartLine() {
		return startLine;
	}

	public @Nullable Integer getStartLineOffset() {
		return startLineOffset;
	}

	public @Nullable Integer getEndLine() {
		return endLine;
	}

	public @Nullable Integer getEndLineOffset() {
		return endLineOffset;
	}

}
