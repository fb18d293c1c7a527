/*
 * Binds the oldest form of the impacted-tests query parameters, named in camel case, and maps them
 * field by field onto LegacyTiaRequestOptionsPre80, which then converts further to the current
 * TiaRequestOptions. Fields are set only by JAX-RS bean parameter injection, and
 * toTiaRequestOptions is the only behaviour. Previously failed and skipped tests are always
 * requested, since this form offers no parameter for them.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.index.testimpact.ETestPrioritizationStrategy;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Request options of the legacy API with camel case parameter names, converted to
 * {@link LegacyTiaRequestOptionsPre80}.
 */
public class LegacyTiaRequestOptionsPre57 {
	/**
	 * Has a default, unlike end, so a request may omit it.
	 */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"")
	private UnresolvedCommitDescriptor baselineCommit;

	/**
	 * Marked required only in the API description; JAX-RS does not enforce that, so an absent end
	 * leaves this field null and it is passed on as null.
	 */
	@QueryParam("end")
	@Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, followed by a colon (by default, we use the default branch). You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. In merge commits, the parent resolution considers only the first parent. A parameter value that uses all features would be \"master:1601637680000p1\"", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * When absent, JAX-RS injects an empty set rather than null, which the Pre80 conversion relies
	 * on when it calls isEmpty.
	 */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	/**
	 * The default must match an ETestPrioritizationStrategy constant name, since JAX-RS converts
	 * the string through the enum; an unknown name fails parameter conversion.
	 */
	@QueryParam("prioritizationStrategy")
	@Parameter(description = "The name of the test prioritization "
			+ "strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	@QueryParam("ensureProcessed")
	@Parameter(description = "If set to true the request will fail with "
			+ "'412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore "
			+ "data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	/**
	 * A primitive without DefaultValue, so it is false when the parameter is absent.
	 */
	@QueryParam("includeNonImpacted")
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	public LegacyTiaRequestOptionsPre80 toTiaRequestOptions() {
		// The trailing true fills includeFailedAndSkippedTests; includeAddedTests is set to true
		// by that constructor itself. The bound partitions set is handed over as the same object,
		// not copied.
		return new LegacyTiaRequestOptionsPre80(
				baselineCommit,
				endCommit,
				partitions,
				prioritizationStrategy,
				ensureProcessed,
				includeNonImpactedTests,
				true
		);
	}
}
