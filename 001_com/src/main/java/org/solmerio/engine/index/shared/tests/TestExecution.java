package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.hash.Hashing;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.commons.utils.StringPool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.TestExecutionUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A test execution represents a single execution of a test with a specific
 * result.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public final class TestExecution implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String TEST_LOCATIONS_PROPERTY = "testLocations";
	private static final String DURATION_SECONDS_PROPERTY = "durationSeconds";
	private static final String RESULT_PROPERTY = "result";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String HASH_PROPERTY = "hash";
	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";
	private static final String EXECUTION_UNIT_PROPERTY = "executionUnit";
	private static final String ASSOCIATED_SPEC_ITEMS_PROPERTY = "associatedSpecItems";

	/**
	 * Maximum length of a test name.
	 */
	public static final int MAX_TEST_NAME_LENGTH = 400;

	/**
	 * Maximum name length for a test (without a hash part appended, see
	 * {@link #MAX_TEST_NAME_LENGTH}).
	 */
	public static final int MAX_TEST_NAME_LENGTH_WITHOUT_HASH = 347;

	/**
	 * Uniform path identifying this test.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * Testlocations of the test, e.g. package and file name (in case of Java)
	 * 
	 * If null scanner was not smart enough to determine all good locations.
	 */
	@JsonProperty(TEST_LOCATIONS_PROPERTY)
	private final @Nullable List<String> testLocations;

	/**
	 * How long the test took, in seconds. A test that has a duration of exactly 0
	 * did not store duration information.
	 */
	@JsonProperty(DURATION_SECONDS_PROPERTY)
	private final double durationSeconds;

	/** Result for this test (passed, failed, etc.) */
	@JsonProperty(RESULT_PROPERTY)
	private final ETestExecutionResult result;

	/** An external Link to jump to the test execution. */
	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	private final @Nullable String externalLink;

	/** Failure message for this test. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final @Nullable String message;

	/** Stores the hash for this test. */
	@JsonProperty(HASH_PROPERTY)
	private final @Nullable String hash;

	/** The execution unit this test belongs to in case of parallel execution. */
	@JsonProperty(EXECUTION_UNIT_PROPERTY)
	private final @Nullable String executionUnit;

	/** The projects specification items this test is associated with. */
	@JsonProperty(ASSOCIATED_SPEC_ITEMS_PROPERTY)
	private final @Nullable List<String> associatedSpecItems;

	/** Constructor. */
	private TestExecution(UniformPath uniformPath, @Nullable List<String> testLocations, double durationSeconds,
			ETestExecutionResult result, @Nullable String message, @Nullable String hash,
			@Nullable String externalLink, @Nullable String executionUnit, @Nullable List<String> associatedSpecItems) {
		// The path is stored as its string form, and the String constructor re-runs all
		// validation.
		this(uniformPath.toString(), testLocations, durationSeconds, result, message, hash, externalLink,
				executionUnit, associatedSpecItems);
	}

	/** JSON constructor. */
	@JsonCreator
	public TestExecution(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(TEST_LOCATIONS_PROPERTY) @Nullable List<String> testLocations,
			@JsonProperty(DURATION_SECONDS_PROPERTY) double durationSeconds,
			@JsonProperty(RESULT_PROPERTY) ETestExecutionResult result,
			@JsonProperty(MESSAGE_PROPERTY) @Nullable String message, @JsonProperty(HASH_PROPERTY) @Nullable String hash,
			@JsonProperty(EXTERNAL_LINK_PROPERTY) @Nullable String externalLink,
			@JsonProperty(EXECUTION_UNIT_PROPERTY) @Nullable String executionUnit,
			@JsonProperty(ASSOCIATED_SPEC_ITEMS_PROPERTY) @Nullable List<String> associatedSpecItems) {
		// This validates the string form, because JSON deserialization bypasses the Builder's type
		// check on UniformPath.
		TestUniformPathUtils.assertIsTestExecutionPath(uniformPath);
		// Zero is allowed and means that no duration was recorded. Negative values are rejected
		// here, not in the Builder setters.
		Preconditions.checkArgument(durationSeconds >= 0.0, "Test duration can't be negative");
		// The path is interned, so many executions of the same test share one string instance.
		this.uniformPath = StringPool.intern(uniformPath);
		this.testLocations = testLocations;
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
		this.hash = hash;
		this.externalLink = externalLink;
		this.executionUnit = executionUnit;
		this.associatedSpecItems = associatedSpecItems;
	}

	/** Returns the uniformPath of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the {@link UniformPath} of the test. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/**
	 * Returns the test locations (e.g. package and file name in case of Java)
	 */
	public @Nullable List<String> getTestLocations() {
		return testLocations;
	}

	/**
	 * Returns the execution time of the test in milliseconds. A test that has a
	 * duration of exactly 0 did not store duration information.
	 */
	public double getDurationMillis() {
		return durationSeconds * 1000.0;
	}

	/**
	 * Returns the execution time of the test in seconds. A test that has a duration
	 * of exactly 0 did not store duration information.
	 */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the result for this test. Is never <code>null</code>. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns an external link to identify a test execution. */
	public @Nullable String getExternalLink() {
		return externalLink;
	}

	/** Returns the failure message for this test, if any. */
	public Optional<String> getMessage() {
		return Optional.ofNullable(message);
	}

	/** Returns the execution unit the test belongs to. Can be <code>null</code>. */
	public @Nullable String getExecutionUnit() {
		return executionUnit;
	}

	/**
	 * Returns the projects specification items this test is associated with. Can be
	 * <code>null</code>.
	 */
	public @Nullable List<String> getAssociatedSpecItems() {
		return associatedSpecItems;
	}

	/** Returns the hash for this test. Can be <code>null</code>. */
	public @Nullable String getHash() {
		return hash;
	}

	/** Convenience method for checking if this test execution was a failure. */
	public boolean isFailure() {
		// IGNORED, SKIPPED and INCONCLUSIVE do not count as failures.
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}

	/**
	 * Creates an assessment from the test execution result. Console renderers can
	 * take Assessments and for example highlight them on their UI using the given
	 * colors.
	 */
	public Assessment createAssessment() {
		ETrafficLightColor color;
		switch (result) {
		case PASSED -> color = ETrafficLightColor.GREEN;
		case IGNORED, SKIPPED, INCONCLUSIVE -> color = ETrafficLightColor.YELLOW;
		case ERROR, FAILURE -> color = ETrafficLightColor.RED;
		// This branch is only reachable if the enum gains a constant that is not handled above.
		default -> throw new MatchException(null, null);
		}
		return new Assessment(color);
	}

	/** Merges duplicate tests (those for the same uniform path) preferring better test results. */
	public static TestExecution mergeWithBestResult(TestExecution testExecution1, TestExecution testExecution2) {
		return merge(List.of(testExecution1, testExecution2), ETestExecutionResult::best);
	}
	
	/** Merges duplicate tests (those for the same uniform path) preferring worse test results. */
	public static TestExecution mergeWithWorstResult(Collection<TestExecution> testExecutions) {
		return merge(testExecutions, ETestExecutionResult::worst);
	}
	
	private static TestExecution merge(Collection<TestExecution> testExecutions,
			BinaryOperator<ETestExecutionResult> resultSelector) {
		// An empty input is rejected. A single element is returned as is, without a copy, so the
		// uniform path check and spec item merging are skipped.
		Preconditions.checkArgument(!testExecutions.isEmpty(), "Can't merge empty collection of test executions.");
		if (testExecutions.size() == 1) {
			return Iterables.getOnlyElement(testExecutions);
		}

		Iterator<TestExecution> it = testExecutions.iterator();
		TestExecution selectedExecution = it.next();

		while (it.hasNext()) {
			TestExecution nextExecution = it.next();
			// All inputs must share one uniform path. A mismatch fails with
			// IllegalArgumentException partway through the loop.
			Preconditions.checkArgument(nextExecution.uniformPath.equals(selectedExecution.uniformPath),
					"Can't merge test executions from separate uniform paths.");
			// The selector gets the candidate first and the current selection second. A switch
			// happens only when the selector returns something other than the current result. On
			// ties the earlier execution is kept, along with its message, hash, link and
			// locations.
			if (resultSelector.apply(nextExecution.result, selectedExecution.result) != selectedExecution.result) {
				selectedExecution = nextExecution;
			}
		}

		// The duration is the maximum over all inputs, not just the selected one. Since zero means
		// "no duration stored", any recorded duration beats a missing one.
		double maxDurationSeconds = testExecutions.stream().mapToDouble(TestExecution::getDurationSeconds).max()
				.orElseThrow();
		return new TestExecution(selectedExecution.uniformPath, selectedExecution.getTestLocations(), maxDurationSeconds,
				selectedExecution.result, selectedExecution.message, selectedExecution.hash,
				selectedExecution.externalLink, selectedExecution.getExecutionUnit(),
				mergeAssociatedSpecItems(testExecutions));
	}

	/**
	 * Returns null only when every input had null spec items. An empty list on any input produces
	 * an empty list instead. Duplicates are removed, and the result order is unspecified because
	 * it comes from a HashSet.
	 */
	private static @Nullable List<String> mergeAssociatedSpecItems(Collection<TestExecution> testExecutions) {
		HashSet<String> associatedSpecItems = new HashSet<>();
		boolean anySpecItemsPresent = false;
		for (TestExecution testExecution : testExecutions) {
			if (testExecution.associatedSpecItems != null) {
				associatedSpecItems.addAll(testExecution.associatedSpecItems);
				anySpecItemsPresent = true;
			}
		}
		if (!anySpecItemsPresent) {
			return null;
		}
		return new ArrayList<>(associatedSpecItems);
	}

	/** Creates a copy with a new uniform path. */
	public TestExecution copyWithUniformPath(UniformPath uniformPath) {
		return new TestExecution(uniformPath, testLocations, durationSeconds, result, message, hash, externalLink,
				executionUnit, associatedSpecItems);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TestExecution that) {
			// Durations are compared with Double.compare, so -0.0 and 0.0 differ. All fields,
			// including spec item order, take part in equality.
			return Double.compare(durationSeconds, that.durationSeconds) == 0
					&& Objects.equals(uniformPath, that.uniformPath)
					&& Objects.equals(testLocations, that.testLocations) && result == that.result
					&& Objects.equals(externalLink, that.externalLink) && Objects.equals(message, that.message)
					&& Objects.equals(hash, that.hash) && Objects.equals(executionUnit, that.executionUnit)
					&& Objects.equals(associatedSpecItems, that.associatedSpecItems);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, testLocations, durationSeconds, result, externalLink, message, hash,
				executionUnit, associatedSpecItems);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Builder for {@link TestExecution} instances.
	 */
	public static class Builder {

		/**
		 * Matches a slash that is not preceded by a backslash, so escaped slashes survive the
		 * conversion to dots.
		 */
		private static final Pattern UNESCAPED_SLASH = Pattern.compile("(?<!\\\\)/");

		private final UniformPath uniformPath;
		private @Nullable List<String> testLocations;
		private double durationInSeconds = 0;
		private @Nullable ETestExecutionResult result;
		private @Nullable String failureMessage;
		private @Nullable String hash;

		private @Nullable String externalLink;
		private @Nullable String executionUnit;
		private @Nullable List<String> associatedSpecItems;

		/** Constructor. */
		private Builder(UniformPath uniformPath) {
			// Rejects absolute paths outside the test execution root.
			Preconditions.checkArgument(uniformPath instanceof TestExecutionUniformPath,
					"Uniform path for test execution must start with -test-execution- but was " + uniformPath);
			this.uniformPath = uniformPath;
		}

		/** Constructor from a relative uniform path. */
        private Builder(RelativeUniformPath uniformPath) {
            // A relative path is always placed under the test execution root, so no check is
            // needed.
            this.uniformPath = TestExecutionUniformPath.ROOT.resolve(uniformPath);
        }

		/**
		 * @param fullyQualifiedClassName Java style class name, e.g.
		 *            foo.bar.MyClass. Unescaped slashes (e.g. foo/bar/MyClass)
		 *            are converted to dots.
		 * @param testName name of the test in case of Java the method name
		 */
		public static Builder fromClassAndName(String fullyQualifiedClassName, String testName) {
			// After this replacement the class name is split on every dot. Each segment is escaped
			// on its own, and only the test name is truncated.
			fullyQualifiedClassName = UNESCAPED_SLASH.matcher(fullyQualifiedClassName).replaceAll(".");
			return fromPathAndName(Arrays.asList(fullyQualifiedClassName.split("\\.")),
					testName);
		}

		/** Create TestExecution from uniform path as String. */
		public static Builder fromUniformPath(String path) {
			// Truncation is applied to the whole path string, not to a single segment.
			return new Builder(UniformPathCompatibilityUtil.convert(truncateIfNeeded(path)));
		}
		
		/** 
		 * Create a test execution from a relative uniform path under the test execution root.
		 */
		public static Builder fromRelativePath(String path) {
			return new Builder(UniformPathCompatibilityUtil.convertRelative(truncateIfNeeded(path)));
		}

		private static Builder fromPathAndName(List<String> pathSegments, String testName) {
			return new Builder(RelativeUniformPath.of(CollectionUtils.map(pathSegments, UniformPath::escapeSegment))
					.addSuffix(UniformPath.escapeSegment(truncateIfNeeded(testName))));
		}

		/**
		 * Truncates testnames if necessary, and generates a hash suffix if
		 * truncated.
		 * 
		 * A testname should only be truncated for a single path segment, and
		 * when truncated, should end with a hash suffix.
		 * 
		 * @param testName the test name to truncate
		 * @return the truncated test name, or the test name itself, if it did
		 *         not need truncation
		 */
		public static String truncateIfNeeded(String testName) {
			/*
			 * if testName is multiline, we surely truncate
			 */
			String testNameFirstLine = StringUtils.getFirstLine(testName);
			// If StringUtils.getFirstLine yields null, the name is returned as is, without
			// checking its length.
			if (testNameFirstLine == null) {
				return testName;
			}
			// Without line breaks and at most MAX_TEST_NAME_LENGTH (400) characters, the name is
			// returned unchanged. Any line break, or any longer single line, leads to truncation
			// with a hash suffix.
			if (testName.length() <= MAX_TEST_NAME_LENGTH && testNameFirstLine.length() == testName.length()) {
				return testName;
			}

			// The first line is kept up to 347 characters. The rest, including any following
			// lines, goes into the hash. For example, a 500-character single line keeps 347
			// characters and hashes the other 153.
			int visibleTestCharacters = Math.min(testNameFirstLine.length(), MAX_TEST_NAME_LENGTH_WITHOUT_HASH);
			return buildTruncatedTestName(testName.substring(0, visibleTestCharacters),
					testName.substring(visibleTestCharacters));
		}

		/**
		 * Build a truncated test name as expected by
		 * {@link #truncateIfNeeded(String)}. The truncated part is neither
		 * escaped nor length-restricted.
		 */
		public static String buildTruncatedTestName(String prefix, String truncatedPart) {
			// The hash covers only the cut-off part, so names with the same prefix but different
			// tails still get distinct paths. The prefix is not escaped here.
			return prefix + "[hashed parameters: " + hashToString(truncatedPart) + "]";
		}

		private static String hashToString(String testParameter) {
			// Murmur3 with 128 bits, rendered by Guava as 32 hex characters. Changing the
			// algorithm or charset changes the stored uniform path of every truncated test.
			return Hashing.murmur3_128().hashString(testParameter, StandardCharsets.UTF_8).toString();
		}

		/** Creates a builder from another existing builder with new uniform path. */
		public Builder fromBuilder(UniformPath uniformPath) {
			// This goes through the checking constructor, so the new path must be a
			// TestExecutionUniformPath. Optional values are copied only when set, and the list
			// references are shared, not copied.
			Builder builder = new Builder(uniformPath);
			builder.setDurationInSeconds(this.durationInSeconds);
			if (result != null) {
				builder.setResult(result);
			}
			builder.setHash(hash);
			if (failureMessage != null) {
				builder.setFailureMessage(failureMessage);
			}
			if (externalLink != null) {
				builder.setExternalLink(externalLink);
			}
			if (executionUnit != null) {
				builder.setExecutionUnit(executionUnit);
			}
			if (associatedSpecItems != null) {
				builder.setAssociatedSpecItems(associatedSpecItems);
			}
			builder.setTestLocations(testLocations);
			return builder;
		}

		/**
		 * Sets the failure message associated with the Assessment. Failure
		 * messages are trimmed before they are stored.
		 */
		public Builder setFailureMessage(@Nullable String failureMessage) {
			if (failureMessage != null) {
				// Trims the message and strips leading whitespace on each line. A message that
				// ends up empty, or a null, leaves any earlier message in place.
				failureMessage = StringUtils.removeWhitespaceAtBeginningOfLine(failureMessage.trim());
				if (!failureMessage.isEmpty()) {
					this.failureMessage = failureMessage;
				}
			}
			return this;
		}

		/** Sets the duration. */
		public Builder setDuration(Duration duration) {
			// Precision below one millisecond is dropped, for example 1500 microseconds becomes
			// 0.001 seconds.
			return setDurationInSeconds(duration.toMillis() / 1000.0);
		}

		/** Sets the raw test duration in seconds */
		public Builder setDurationInSeconds(double durationInSeconds) {
			// Not validated here. A negative value fails only later, in build().
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		/** Sets the test result. */
		public Builder setResult(ETestExecutionResult result) {
			this.result = result;
			return this;
		}

		/** Sets the test hash. */
		public Builder setHash(@Nullable String hash) {
			this.hash = hash;
			return this;
		}

		/** Sets the external link. */
		public Builder setExternalLink(String externalLink) {
			this.externalLink = externalLink;
			return this;
		}

		/** Sets the execution unit of this test execution. */
		public Builder setExecutionUnit(String executionUnit) {
			this.executionUnit = executionUnit;
			return this;
		}

		/** Sets the associated spec items of this test execution. */
		public Builder setAssociatedSpecItems(List<String> associatedSpecItems) {
			this.associatedSpecItems = associatedSpecItems;
			return this;
		}

		/** Sets the test locations. */
		public Builder setTestLocations(@Nullable List<String> testLocations) {
			this.testLocations = testLocations;
			return this;
		}

		/** Builds the TestExecution. */
		public TestExecution build() {
			// The result is required. All other fields may stay unset, and duration defaults to 0,
			// which means unknown.
			Preconditions.checkNotNull(result, "'result' must not be null.");
			return new TestExecution(uniformPath, testLocations, durationInSeconds, result, failureMessage, hash,
					externalLink, executionUnit, associatedSpecItems);
		}

		/** Return the current {@link UniformPath}. */
		public UniformPath getUniformPath() {
			return uniformPath;
		}

	}
}
