/*
 * Records the Git connector's branch configuration as JSON and renders it as command line
 * arguments for a branch labeler tool. One constructor takes the live configuration objects and
 * takes the compiled include and exclude patterns from the regex support; the Jackson creator
 * restores the same fields from a stored dump. toGitBranchLabelerCommandLineParameters builds the
 * argument string through the makeParameter helpers, which drop null values and quote every value
 * except the two booleans.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.string.StringUtils;

/** Dump of the Git connector configuration. */
public class GitConnectorConfigurationDump {

	/**
	 * JSON keys shared by the field annotations and the creator parameters, so writing and reading
	 * a dump use the same names.
	 */
	private static final String DEFAULT_BRANCH_NAME = "defaultBranchName";
	private static final String BRANCH_INCLUDE_PATTERNS = "branchIncludePatterns";
	private static final String BRANCH_EXCLUDE_PATTERNS = "branchExcludePatterns";
	private static final String IMPORTANT_BRANCH_PATTERNS = "importantBranchPatterns";
	private static final String START_REVISION_OR_DATE = "startRevisionOrDate";
	private static final String END_REVISION_OR_DATE = "endRevisionOrDate";
	private static final String BRANCHING_ENABLED = "branchingEnabled";
	private static final String KEEP_RESURRECTED_BRANCH_HISTORY = "keepResurrectedBranchHistory";

	@JsonProperty(DEFAULT_BRANCH_NAME)
	public final String defaultBranchName;

	@JsonProperty(BRANCH_INCLUDE_PATTERNS)
	public final List<Pattern> branchIncludePatterns;

	@JsonProperty(BRANCH_EXCLUDE_PATTERNS)
	public final List<Pattern> branchExcludePatterns;

	@JsonProperty(IMPORTANT_BRANCH_PATTERNS)
	public final List<Pattern> importantBranchPatterns;

	@JsonProperty(START_REVISION_OR_DATE)
	public final String startRevisionOrDate;

	@JsonProperty(END_REVISION_OR_DATE)
	public final String endRevisionOrDate;

	@JsonProperty(BRANCHING_ENABLED)
	public final boolean branchingEnabled;

	@JsonProperty(KEEP_RESURRECTED_BRANCH_HISTORY)
	public final boolean keepResurrectedBranchHistory;

	public GitConnectorConfigurationDump(
			String defaultBranchName,
			IncludeExcludeRegexSupport branchPatternSupport,
			PatternList importantBranchPatterns,
			String startRevisionOrDate,
			String endRevisionOrDate,
			boolean branchingEnabled,
			boolean keepResurrectedBranchHistory
	) {
		this.defaultBranchName = defaultBranchName;
		// Keeps the compiled patterns; the command line rendering reads their source text back
		// through Pattern::pattern.
		this.branchIncludePatterns = branchPatternSupport.getCompiledIncludePatterns();
		this.branchExcludePatterns = branchPatternSupport.getCompiledExcludePatterns();
		this.importantBranchPatterns = importantBranchPatterns;
		this.startRevisionOrDate = startRevisionOrDate;
		this.endRevisionOrDate = endRevisionOrDate;
		this.branchingEnabled = branchingEnabled;
		this.keepResurrectedBranchHistory = keepResurrectedBranchHistory;
	}

	@JsonCreator
	public GitConnectorConfigurationDump(
			@JsonProperty(DEFAULT_BRANCH_NAME) String defaultBranchName,
			@JsonProperty(BRANCH_INCLUDE_PATTERNS) List<Pattern> branchIncludePatterns,
			@JsonProperty(BRANCH_EXCLUDE_PATTERNS) List<Pattern> branchExcludePatterns,
			@JsonProperty(IMPORTANT_BRANCH_PATTERNS) List<Pattern> importantBranchPatterns,
			@JsonProperty(START_REVISION_OR_DATE) String startRevisionOrDate,
			@JsonProperty(END_REVISION_OR_DATE) String endRevisionOrDate,
			@JsonProperty(BRANCHING_ENABLED) boolean branchingEnabled,
			@JsonProperty(KEEP_RESURRECTED_BRANCH_HISTORY) boolean keepResurrectedBranchHistory
	) {
		this.defaultBranchName = defaultBranchName;
		this.branchIncludePatterns = branchIncludePatterns;
		this.branchExcludePatterns = branchExcludePatterns;
		this.importantBranchPatterns = importantBranchPatterns;
		this.startRevisionOrDate = startRevisionOrDate;
		this.endRevisionOrDate = endRevisionOrDate;
		this.branchingEnabled = branchingEnabled;
		this.keepResurrectedBranchHistory = keepResurrectedBranchHistory;
	}

	/**
	 * Every option after --default comes back from makeParameterList with its own leading space,
	 * so the pieces concatenate directly. Example: default "main", one include pattern
	 * "release/.*", no exclude or important patterns, null start and end, branching true and keep
	 * false give: --default "main" --include "release/.*" --branching-enabled true
	 * --keep-resurrected-branch-history false.
	 */
	public String toGitBranchLabelerCommandLineParameters() {
		return "--default \"" + defaultBranchName + "\"" +
				makeParameterList("include", branchIncludePatterns.stream().map(Pattern::pattern)) +
				makeParameterList("exclude", branchExcludePatterns.stream().map(Pattern::pattern)) +
				makeParameterList("important", importantBranchPatterns.stream().map(Pattern::pattern)) +
				makeParameter("start", startRevisionOrDate) +
				makeParameter("end", endRevisionOrDate) +
				makeParameterUnescaped("branching-enabled", Boolean.toString(branchingEnabled)) +
				makeParameterUnescaped("keep-resurrected-branch-history", Boolean.toString(keepResurrectedBranchHistory));
	}

	/**
	 * The escape string is empty, so the value goes in without quotes, as used for the boolean
	 * flags.
	 */
	private static @NonNull String makeParameterUnescaped(String parameterName, @Nullable String parameterValue) {
		return makeParameterList(parameterName, Stream.of(parameterValue), "");
	}

	/**
	 * A null value produces no option at all, because the filter below removes it.
	 */
	private static @NonNull String makeParameter(String parameterName, @Nullable String parameterValue) {
		return makeParameterList(parameterName, Stream.of(parameterValue));
	}

	/**
	 * Wraps each value in double quotes.
	 */
	private static @NonNull String makeParameterList(String parameterName, Stream<@Nullable String> parameterValues) {
		return makeParameterList(parameterName, parameterValues, "\"");
	}

	private static @NonNull String makeParameterList(
			String parameterName,
			Stream<@Nullable String> parameterValues,
			String escapeString
	) {
		// Nulls are dropped first, and each remaining value becomes its own "--name value" pair,
		// so two include patterns give two --include options joined by a space.
		String parameterList = parameterValues.filter(Objects::nonNull)
				.map(value -> "--" + parameterName + " " + escapeString + value + escapeString)
				.collect(Collectors.joining(" "));
		// With no values left, the option disappears entirely instead of leaving a stray space.
		if (StringUtils.isEmpty(parameterList)) {
			return "";
		}
		// The leading space separates this option from whatever the caller placed before it.
		return " " + parameterList;
	}
}
