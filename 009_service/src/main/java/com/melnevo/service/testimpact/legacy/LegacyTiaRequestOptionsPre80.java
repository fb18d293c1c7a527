/*
 * Carries the impacted-tests options of the legacy API, either bound by JAX-RS from kebab-case
 * query parameters through the no-argument constructor or built from the camel-case Pre57 options
 * through the full constructor. toTiaRequestOptions turns it into the current TiaRequestOptions,
 * deriving the partition flag from whether any partitions were given and grouping the three
 * include flags into one test filter. The getters serve LegacyTestMinimizationRequestOptionsPre80
 * and the legacy PUT endpoint, which read end commit, partitions and the ensure-processed flag
 * directly.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class LegacyTiaRequestOptionsPre80 {

	/**
	 * Constants exist only for the parameter names that differ from the Pre57 camel-case spelling;
	 * baseline, end and partitions are spelled the same in both forms.
	 */
	private static final String INCLUDE_ADDED_TESTS_PARAMETER_NAME = "include-added-tests";
	private static final String INCLUDE_NON_IMPACTED = "include-non-impacted";
	private static final String PRIORITIZATION_STRATEGY = "prioritization-strategy";
	private static final String ENSURE_PROCESSED = "ensure-processed";
	private static final String INCLUDE_FAILED_AND_SKIPPED = "include-failed-and-skipped";

	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (exclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) " +
			"for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be " +
			"prefixed by the name of the branch, followed by a colon (by default, we use the default branch). " +
			"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given "
			+ "branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, " +
			"the parent resolution considers only the first parent. A parameter value that uses all features would be " +
			"\"master:1601637680000p1\"")
	private UnresolvedCommitDescriptor baselineCommit;

	/**
	 * JAX-RS does not enforce the required mark, so an absent end leaves this null and it reaches
	 * TiaRequestOptions as null.
	 */
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * An absent parameter yields an empty set from JAX-RS, never null, which toTiaRequestOptions
	 * needs.
	 */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	@QueryParam(PRIORITIZATION_STRATEGY)
	@Parameter(description = "The name of the test prioritization "
			+ "strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	@QueryParam(ENSURE_PROCESSED)
	@Parameter(description = "If set to true the request will fail with "
			+ "'412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore "
			+ "data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	@QueryParam(INCLUDE_NON_IMPACTED)
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	/**
	 * False when the parameter is absent, whereas the Pre57 conversion always passes true.
	 */
	@QueryParam(INCLUDE_FAILED_AND_SKIPPED)
	@Parameter(description = "Append and prioritize previously failed and " +
			"skipped tests before impacted tests.")
	private boolean includeFailedAndSkippedTests;

	/**
	 * True both when bound without the parameter and when built through the full constructor,
	 * which has no argument for it.
	 */
	@QueryParam(INCLUDE_ADDED_TESTS_PARAMETER_NAME)
	@Parameter(description = "Append and prioritize tests for which there is no coverage yet.")
	@DefaultValue("true")
	private boolean includeAddedTests;

	public LegacyTiaRequestOptionsPre80() {
		// default constructor for bean parameter injection
	}

	/**
	 * Used by LegacyTiaRequestOptionsPre57; keeps the given partitions set itself, so the two
	 * option objects share it.
	 */
	public LegacyTiaRequestOptionsPre80(UnresolvedCommitDescriptor baselineCommit,
										UnresolvedCommitDescriptor endCommit, Set<String> partitions,
										ETestPrioritizationStrategy prioritizationStrategy,
										boolean ensureProcessed, boolean includeNonImpactedTests,
										boolean includeFailedAndSkippedTests) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		// Not taken from an argument: always true for objects built this way, matching the bound
		// default.
		includeAddedTests = true;
	}

	/**
	 * These three getters are the only way callers reach single fields; everything else leaves the
	 * class only through toTiaRequestOptions.
	 */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	/**
	 * Requires non-null partitions, which both JAX-RS binding and the Pre57 path supply.
	 */
	public TiaRequestOptions toTiaRequestOptions() {
		// The flag is partitions.isEmpty(): a request with only end=HEAD gives an empty set and
		// true, while partitions=a gives {a} and false. The null argument and the code root path
		// are the same for every legacy request.
		return new TiaRequestOptions(
				baselineCommit,
				endCommit,
				new TiaPartitionsQueryParams(
						partitions,
						partitions.isEmpty()
				),
				prioritizationStrategy,
				ensureProcessed,
				new TiaTestFilterQueryParams(
						includeNonImpactedTests,
						includeFailedAndSkippedTests,
						includeAddedTests
				),
				null,
				UniformPath.codeRoot()
		);
	}
}
