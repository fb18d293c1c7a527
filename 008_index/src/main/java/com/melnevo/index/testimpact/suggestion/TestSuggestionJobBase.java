/*
 * Shared base of the three sealed job option kinds, holding the end commit that each job uses to
 * pick its execution data. The permits list fixes which option classes can exist under
 * ITestSuggestionJobOptions and so be stored in the job options index; a new kind must be listed
 * here and extend this class.
 */
package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public abstract sealed class TestSuggestionJobBase implements ITestSuggestionJobOptions permits ChangeBasedSuggestionJobOptions, ChangeIndependentSuggestionJobOptions, EmbeddingClusteringSuggestionJobOptions {
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1;

	/**
	 * Bound from the required end query parameter; there is no setter, so it is set only by query
	 * binding or deserialization and is null otherwise.
	 */
	@JsonProperty("endCommit")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. You can append \"e\" to include the potential external report uploads of the commit. A parameter value that uses all features would be \"master:1601637680000p1e\"", required = true)
	private UnresolvedCommitDescriptor endCommit;

	@Override
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}
}
