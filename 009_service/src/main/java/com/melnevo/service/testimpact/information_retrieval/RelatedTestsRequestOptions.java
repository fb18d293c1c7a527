/*
 * Request options for change-based related-test searches, adding a baseline commit, an issue id
 * and a processing flag to the base options. Each field can be bound from a JSON body or from a
 * query parameter. The search service collects changed methods from the baseline range when
 * baselineCommit is set and from the issue when issueId is set, and it uses both when both are
 * given.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * Request options that identify code changes via a baseline commit and/or an
 * issue, in relation to an end commit.
 */
public class RelatedTestsRequestOptions extends RelatedTestsRequestOptionsBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Used by JSON and query binding; fields start at their declared defaults and are filled in
	 * afterwards.
	 */
	@JsonCreator
	public RelatedTestsRequestOptions() {
	}

	/**
	 * The baseline commit (exclusive). May be {@code null}.
	 */
	@JsonProperty("baseline")
	@QueryParam("baseline")
	@Parameter(description = "The baseline commit (exclusive). "
			+ "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
			+ "for which the data should be provided or \"HEAD\" to refer to the most recent commit. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon "
			+ "(by default, we use the default branch). "
			+ "You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. "
			+ "p2 would resolve to the parent of the immediate parent and so on. "
			+ "In merge commits, the parent resolution considers only the first parent. "
			+ "You can append \"e\" to include the potential external report uploads of the commit. "
			+ "A parameter value that uses all features would be \"master:1601637680000p1e\"")
	@Nullable UnresolvedCommitDescriptor baselineCommit;

	/**
	 * Parsed by MelnevoIssueId.fromInternalId in the search service. When it is null, the issue
	 * lookup is skipped, and an issue without linked commits contributes no changed methods.
	 */
	@JsonProperty("issueId")
	@QueryParam("issue-id")
	@Parameter(description = "An issue id used do determine the changed code, that "
			+ "is, all commits and the code linked to the issue."
			+ "Format: &lt;issue connector id&gt;|&lt;issue id&gt; (that is, separated with a pipe symbol).")
	@Nullable String issueId;

	/**
	 * Whether to fail if the given end commit has not yet been processed.
	 */
	@JsonProperty("ensureProcessed")
	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact "
			+ "given end commit has not been processed yet and therefore data may not be up-to-date.")
	boolean ensureProcessed = false;

}
