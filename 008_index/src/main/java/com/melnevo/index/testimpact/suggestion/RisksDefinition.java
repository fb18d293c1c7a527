/*
 * Describes the risks a change-based suggestion starts from: the path to search for changed code,
 * an optional baseline commit, whether only test gaps count, and an optional issue query whose
 * issues' changed methods count as risks. The coverage-source settings (cross-annotation project
 * patterns, partitions and the all-partitions flag) are inherited from
 * TgaCoverageSourceQueryParameters and handed to its constructor. It is bound from REST query
 * parameters, nested as a bean in ChangeBasedSuggestionJobOptions, and serialized to JSON and the
 * index.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Defines the risks (changed code) that the test suggestion is based on.
 *
 * <p><b>Careful:</b> This class is serialized to index and JSON. Adding fields here should be backwards compatible!</p>
 */
@ExportToTypeScript
@IndexValueClass
public final class RisksDefinition extends TgaCoverageSourceQueryParameters implements Serializable {

	private static final long serialVersionUID = 1;

	@Parameter(description = "Restrict the identification of risks to the given path")
	@QueryParam("covering-path")
	@JsonProperty("coveringPath")
	private UniformPath coveringPath;

	/**
	 * Null means no baseline was given; the descriptor is kept in its unresolved form, so a value
	 * like a branch-prefixed timestamp is stored as passed.
	 */
	@Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. You can append \"e\" to include the potential external report uploads of the commit. A parameter value that uses all features would be \"master:1601637680000p1e\"")
	@QueryParam("baseline")
	@JsonProperty("baselineCommit")
	private @Nullable UnresolvedCommitDescriptor baselineCommit;

	@QueryParam("test-gaps-only")
	@Parameter(description = "Restrict the changes since the given baseline to test gaps?")
	@JsonProperty("testGapsOnly")
	private boolean testGapsOnly;

	@QueryParam("issue-query")
	@Parameter(description = "Given an issue query that selects a set of issues. All methods that where changed by any of these issues are returned as risks.")
	@JsonProperty("issueQuery")
	private @Nullable String issueQuery;

	/**
	 * Only the inherited settings are annotated non-null; coveringPath is stored as given, and
	 * baselineCommit and issueQuery may be null.
	 */
	public RisksDefinition(UniformPath coveringPath, @Nullable UnresolvedCommitDescriptor baselineCommit, boolean testGapsOnly, @Nullable String issueQuery,
						   @NonNull Set<PublicProjectId> crossAnnotationProjectPatterns, @NonNull List<String> partitions, boolean useAllPartitions) {
		super(crossAnnotationProjectPatterns, partitions, useAllPartitions);
		this.coveringPath = coveringPath;
		this.baselineCommit = baselineCommit;
		this.testGapsOnly = testGapsOnly;
		this.issueQuery = issueQuery;
	}

	/**
	 * Used by JSON deserialization through JsonCreator and by query binding; it leaves all four
	 * own fields at their defaults (null or false), and the inherited settings come from the
	 * superclass's no-argument constructor.
	 */
	@JsonCreator
	public RisksDefinition() {

	}

	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	public @Nullable UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	public boolean isTestGapsOnly() {
		return testGapsOnly;
	}

	public @Nullable String getIssueQuery() {
		return issueQuery;
	}
}
