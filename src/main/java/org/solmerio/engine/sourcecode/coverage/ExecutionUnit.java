package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serial;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * An executable unit of computation under test (such as a test suite, a feature, etc.) that was executed and whose
 * coverage was recorded. For a test suite, {@link #tests} holds the uniform paths of the test executions it contains.
 */
public class ExecutionUnit implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The uniform path of the execution unit. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The cumulative result of the execution of the unit. */
	@JsonProperty("result")
	private @Nullable ETestExecutionResult result;

	/** A hash that changes whenever the content of the execution unit changes. */
	@JsonProperty("hash")
	private @Nullable String hash;

	/** Duration of the execution in seconds. */
	@JsonProperty("durationSeconds")
	private @Nullable Double durationSeconds;

	/** The uniform paths of the test executions of this unit. */
	@JsonProperty("tests")
	private final ArrayList<String> tests = new ArrayList<>();

	/** Link to the execution unit (e.g. in a CI system). */
	@JsonProperty("externalLink")
	private @Nullable String externalLink;

	/** Constructor. */
	public ExecutionUnit(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	private ExecutionUnit(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("result") @Nullable ETestExecutionResult result, @JsonProperty("hash") @Nullable String hash,
			@JsonProperty("durationSeconds") @Nullable Double durationSeconds,
			@JsonProperty("tests") @Nullable List<String> tests,
			@JsonProperty("externalLink") @Nullable String externalLink) {
		this(uniformPath);
		this.result = result;
		this.hash = hash;
		this.durationSeconds = durationSeconds;
		if (tests != null) {
			this.tests.addAll(tests);
		}
		this.externalLink = externalLink;
	}

	/**
	 * Merges the execution units of the same uniform path (e.g. from the parents of a merge commit). The merged unit
	 * takes result, hash and external link from the unit with the worst result (the first one on ties), the longest
	 * duration and the tests of all units. A single unit is returned as is.
	 */
	public static ExecutionUnit merge(List<ExecutionUnit> executionUnits) {
		Preconditions.checkArgument(!executionUnits.isEmpty(), "Can't merge empty list of execution units.");
		if (executionUnits.size() == 1) {
			return executionUnits.get(0);
		}
		ExecutionUnit selected = executionUnits.get(0);
		Set<String> allTests = new LinkedHashSet<>();
		Double maxDurationSeconds = null;
		for (ExecutionUnit executionUnit : executionUnits) {
			Preconditions.checkArgument(executionUnit.uniformPath.equals(selected.uniformPath),
					"Can't merge execution units of separate uniform paths.");
			if (isWorse(executionUnit.result, selected.result)) {
				selected = executionUnit;
			}
			allTests.addAll(executionUnit.tests);
			if (executionUnit.durationSeconds != null && (maxDurationSeconds == null
					|| executionUnit.durationSeconds > maxDurationSeconds)) {
				maxDurationSeconds = executionUnit.durationSeconds;
			}
		}
		return new ExecutionUnit(selected.uniformPath, selected.result, selected.hash, maxDurationSeconds,
				new ArrayList<>(allTests), selected.externalLink);
	}

	/** Returns whether the candidate result is worse than the current one. A missing result is the best one. */
	private static boolean isWorse(@Nullable ETestExecutionResult candidate, @Nullable ETestExecutionResult current) {
		if (candidate == null) {
			return false;
		}
		if (current == null) {
			return true;
		}
		return ETestExecutionResult.worst(candidate, current) != current;
	}

	/** See {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** See {@link #result}. */
	public @Nullable ETestExecutionResult getResult() {
		return result;
	}

	/** See {@link #result}. */
	public void setResult(@Nullable ETestExecutionResult result) {
		this.result = result;
	}

	/** See {@link #hash}. */
	public @Nullable String getHash() {
		return hash;
	}

	/** See {@link #hash}. */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** See {@link #durationSeconds}. */
	public @Nullable Double getDurationSeconds() {
		return durationSeconds;
	}

	/** See {@link #durationSeconds}. */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** Returns the duration of the execution or {@code null} if it is unknown. */
	@JsonIgnore
	public @Nullable Duration getDuration() {
		if (durationSeconds == null) {
			return null;
		}
		return Duration.ofMillis(Math.round(durationSeconds * 1000));
	}

	/** See {@link #tests}. */
	public List<String> getTests() {
		return tests;
	}

	/** Adds the uniform path of a test execution of this unit. */
	public void addTest(String testUniformPath) {
		tests.add(testUniformPath);
	}

	/** See {@link #externalLink}. */
	public @Nullable String getExternalLink() {
		return externalLink;
	}

	/** See {@link #externalLink}. */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ExecutionUnit that)) {
			return false;
		}
		return uniformPath.equals(that.uniformPath) && result == that.result && Objects.equals(hash, that.hash)
				&& Objects.equals(durationSeconds, that.durationSeconds) && tests.equals(that.tests)
				&& Objects.equals(externalLink, that.externalLink);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, result, hash, durationSeconds, tests, externalLink);
	}
}
