/*
 * Options shared by both the change-based search and the requirement-text search: the end commit,
 * a test query filter, the scoring operator, the number of top contributing terms and a result
 * limit. Each field binds from a JSON property or a query parameter. The service passes them to
 * the search engine largely unchanged, apart from resolving the end commit.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

public class RelatedTestsRequestOptionsBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public RelatedTestsRequestOptionsBase() {
	}

	/**
	 * Resolved by the service into the commit whose tests are scored. Its history point also
	 * selects the state of the term index, and its branch name takes part in the processing check.
	 */
	@JsonProperty("end")
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
			+ "for which the data should be provided or \"HEAD\" to refer to the most recent commit. "
			+ "This can optionally be prefixed by the name of the branch, followed by a colon "
			+ "(by default, we use the default branch). "
			+ "You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. "
			+ "p2 would resolve to the parent of the immediate parent and so on. "
			+ "In merge commits, the parent resolution considers only the first parent. "
			+ "You can append \"e\" to include the potential external report uploads of the commit. "
			+ "A parameter value that uses all features would be \"master:1601637680000p1e\"")
	UnresolvedCommitDescriptor endCommit;

	/**
	 * Passed unchanged to the search engine to restrict which tests are candidates.
	 */
	@QueryParam("query")
	@JsonProperty("query")
	@Parameter(description = "Select only from tests specified by the given query", allowEmptyValue = true)
	String query;

	/**
	 * The BM25 default is applied by query-parameter binding; a JSON body that omits this property
	 * leaves the field null.
	 */
	@JsonProperty("scoringOperator")
	@QueryParam("scoring-operator")
	@DefaultValue("BM25")
	@Parameter(description = "Strategy to use for computing the score of a test for a given change. "
			+ "Default: BM25", allowEmptyValue = true)
	@Nullable EScoringOperator scoringOperator;

	/**
	 * The default of 5 applies to query parameters; a JSON body without this property leaves the
	 * int at 0.
	 */
	@JsonProperty("provideTopContributingTerms")
	@QueryParam("provide-top-contributing-terms")
	@Parameter(description = "With each scored test, "
			+ "also provide the top k terms that contributed to the final score.")
	@DefaultValue("5")
	int provideTopContributingTerms;

	/**
	 * A value of -1 means all tests are returned. The value may also be null when a JSON body
	 * omits it, and it is passed to the engine as it is.
	 */
	@JsonProperty("limit")
	@QueryParam("limit")
	@Parameter(description = "Limit the number of returned tests to the given number. "
			+ "Default: " + "-1"
			+ ", meaning that all are returned.")
	@DefaultValue("-1")
	@Nullable Integer limit;
}
