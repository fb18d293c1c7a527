package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** In case a coverage recording was created for a test(case), additional information is present. */
@NullMarked
public class TestInfo {

	/** The name of the uniformPath property. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	/** The name of the testLocations property. */
	private static final String TEST_LOCATION_PROPERTY = "testLocations";
	/** The name of the content property. */
	private static final String CONTENT_PROPERTY = "content";
	/** The name of the duration property. */
	private static final String DURATION_PROPERTY = "duration";
	/** The name of the result property. */
	private static final String RESULT_PROPERTY = "result";
	/** The name of the message property. */
	private static final String MESSAGE_PROPERTY = "message";
	/** The name of the readableName property. */
	private static final String READABLE_NAME_PROPERTY = "readableName";
	/** The name of the parameters property. */
	private static final String PARAMETERS_PROPERTY = "parameters";
	/** The name of the hash property. */
	private static final String HASH_PROPERTY = "hash";
	/** The name of the coverage property. */
	private static final String COVERAGE_PROPERTY = "coverage";
	/** The name of the properties property. */
	private static final String PROPERTIES_PROPERTY = "properties";
	/** The name of the externalLink property. */
	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";
	/** The name of the associatedSpecItems property. */
	private static final String ASSOCIATED_SPEC_ITEMS_PROPERTY = "associatedSpecItems";

	/** Uniform path of the test(case). e.g. package/file.java/class/method */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/**
	 * Unique location of the test(case) as found by the testEngine, given as an urn. e.g.
	 * {@code [engine:junit-jupiter]/[class:com.example.TestCase]/[method:testMethod(int, MyObj)]}.
	 * The urn components consist of the test engine id, or a container or test descriptor type,
	 * and its unique id. This does not include parameter annotations or similar additional
	 * information.
	 */
	@JsonProperty(TEST_LOCATION_PROPERTY)
	public final @Nullable List<String> testLocations;

	/** Optional, list of values and names of the test parameters (if any) */
	@JsonProperty(PARAMETERS_PROPERTY)
	public final @Nullable List<TestParameter> parameters;

	/** Source code of the test method (if available). */
	@JsonProperty(CONTENT_PROPERTY)
	public final @Nullable String content;

	/** Duration of test execution in seconds (if available) */
	@JsonProperty(DURATION_PROPERTY)
	public final @Nullable Double duration;

	/** Result of test execution (if test execution enabled). */
	@JsonProperty(RESULT_PROPERTY)
	public final @Nullable ETestExecutionResult result;

	/**
	 * Optional stack trace message of the test (if test execution enabled and message exists).
	 */
	@JsonProperty(MESSAGE_PROPERTY)
	public final @Nullable String message;

	/**
	 * Each list entry corresponds to one execution path through the test. In most cases one.
	 */
	@JsonProperty("paths")
	public @Nullable List<PathCoverage> paths;

	/**
	 * An implementation dependent human-readable name. In case of JUnit testcases this will
	 * typically be the method name. Having a readableName is **not** required.
	 */
	@JsonProperty(READABLE_NAME_PROPERTY)
	public final @Nullable String readableName;

	/**
	 * A hash that changes whenever the content of a test changes. This does **not** change when
	 * trivial whitespace changes are made.
	 */
	@JsonProperty(HASH_PROPERTY)
	public final @Nullable String hash;

	/**
	 * Maps the paths to all the files that are transitively covered by this test unit and the
	 * coverable lines within those files. Included may be covered files outside the repository.
	 */
	@JsonProperty(COVERAGE_PROPERTY)
	@JsonSerialize(contentUsing = LineRangeSerializer.class)
	@JsonDeserialize(contentUsing = LineRangeDeserializer.class)
	public final @Nullable Map<String, CompactLines> coverage;

	/**
	 * Maps keys with arbitrary names to values with arbitrary names and values. Both keys and
	 * values can be transported, analyzed, aggregated, and assigned as a group.
	 */
	@JsonProperty(PROPERTIES_PROPERTY)
	public final @Nullable Map<String, String> properties;

	/** Provides a link to the execution unit (e.g. in Azure DevOps). */
	@JsonProperty(EXTERNAL_LINK_PROPERTY)
	public final @Nullable String externalLink;

	/**
	 * For test(case) executions this is usually not set. For test report imports this is set to
	 * the names of the test case(s) this execution unit is associated to.
	 */
	@JsonProperty(ASSOCIATED_SPEC_ITEMS_PROPERTY)
	public final @Nullable List<String> associatedSpecItems;

	/**
	 * Constructor that only sets the {@link #uniformPath}.
	 */
	public TestInfo(String uniformPath) {
		// Every other field is set to null explicitly because final fields must be assigned in
		// each constructor. paths is not final and so also starts as null.
		this.uniformPath = uniformPath;

		testLocations = null;
		parameters = null;
		content = null;
		duration = null;
		result = null;
		message = null;
		readableName = null;
		hash = null;
		coverage = null;
		properties = null;
		externalLink = null;
		associatedSpecItems = null;
	}

	/**
	 * Creates a test info that only has a duration, a result and coverage besides the uniform path.
	 */
	public TestInfo(String uniformPath, @Nullable Double duration,
					@Nullable ETestExecutionResult result, @Nullable Map<String, CompactLines> coverage) {
		this.uniformPath = uniformPath;
		this.duration = duration;
		this.result = result;
		this.coverage = coverage;

		testLocations = null;
		parameters = null;
		content = null;
		message = null;
		readableName = null;
		hash = null;
		// paths is cleared here as well, so this info carries no execution paths until paths is
		// set afterwards.
		paths = null;
		properties = null;
		externalLink = null;
		associatedSpecItems = null;
	}

	/**
	 * Constructor that copies the properties of the given test info, but takes content, duration,
	 * result, and coverage from the separate arguments. The paths are not copied.
	 */
	public TestInfo(TestInfo other, @Nullable Double duration, @Nullable ETestExecutionResult result,
					@Nullable Map<String, CompactLines> coverage, @Nullable String content) {
		// Lists and maps are shared with other, not copied, so changing them through either object
		// affects both. paths is not taken over and stays null.
		this.uniformPath = other.uniformPath;
		this.testLocations = other.testLocations;
		this.parameters = other.parameters;
		this.message = other.message;
		this.readableName = other.readableName;
		this.hash = other.hash;
		this.properties = other.properties;
		this.externalLink = other.externalLink;
		this.associatedSpecItems = other.associatedSpecItems;

		this.content = content;
		this.duration = duration;
		this.result = result;
		this.coverage = coverage;
	}

	/** Constructor. */
	@JsonCreator
	public TestInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(TEST_LOCATION_PROPERTY) List<String> testLocations,
			@JsonProperty(PARAMETERS_PROPERTY) @Nullable List<TestParameter> parameters,
			@JsonProperty(CONTENT_PROPERTY) @Nullable String content,
			@JsonProperty(DURATION_PROPERTY) Double durationInSeconds,
			@JsonProperty(RESULT_PROPERTY) ETestExecutionResult result,
			@JsonProperty(MESSAGE_PROPERTY) @Nullable String message,
			@JsonProperty(READABLE_NAME_PROPERTY) @Nullable String readableName,
			@JsonProperty(HASH_PROPERTY) @Nullable String hash,
			@JsonProperty(COVERAGE_PROPERTY) @Nullable Map<String, CompactLines> coverage,
			@JsonProperty(PROPERTIES_PROPERTY) @Nullable Map<String, String> properties,
			@JsonProperty(EXTERNAL_LINK_PROPERTY) @Nullable String externalLink,
			@JsonProperty(ASSOCIATED_SPEC_ITEMS_PROPERTY) @Nullable List<String> associatedSpecItems) {
		// paths has no constructor parameter; Jackson fills it through the public field after
		// construction.
		this.uniformPath = uniformPath;
		// testLocations, durationInSeconds and result carry no @Nullable, yet Jackson passes null
		// for each when the JSON property is missing.
		this.testLocations = testLocations;
		this.parameters = parameters;
		this.content = content;
		this.duration = durationInSeconds;
		this.result = result;
		this.message = message;
		this.readableName = readableName;
		this.hash = hash;
		this.coverage = coverage;
		this.properties = properties;
		this.externalLink = externalLink;
		this.associatedSpecItems = associatedSpecItems;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** Returns whether this object only contains {@link #uniformPath} and nothing else specific. */
	@JsonIgnore
	public boolean isEmpty() {
		// Only content, duration, result and paths are checked. An info that holds only coverage,
		// message, hash or properties still counts as empty. A null paths list and an empty one
		// are treated the same.
		return content == null && duration == null && result == null && CollectionUtils.isNullOrEmpty(paths);
	}

	// We do not support subclasses, sealed or not
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public final boolean equals(Object o) {
		if (o instanceof TestInfo other) {
			// paths is compared although it is not final, so setting it on an object already used
			// as a hash key changes its hash code.
			return Objects.equals(uniformPath, other.uniformPath) &&
					Objects.equals(testLocations, other.testLocations) &&
					Objects.equals(parameters, other.parameters) &&
					Objects.equals(content, other.content) &&
					Objects.equals(duration, other.duration) &&
					result == other.result &&
					Objects.equals(message, other.message) &&
					Objects.equals(paths, other.paths) &&
					Objects.equals(readableName, other.readableName) &&
					Objects.equals(hash, other.hash) &&
					Objects.equals(coverage, other.coverage) &&
					Objects.equals(properties, other.properties) &&
					Objects.equals(externalLink, other.externalLink) &&
					Objects.equals(associatedSpecItems, other.associatedSpecItems);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Lists the same fields as equals, paths included, so equal objects always get equal hash
		// codes.
		return Objects.hash(uniformPath, testLocations, parameters, content, duration, result, message, paths,
				readableName, hash, coverage, properties, externalLink, associatedSpecItems);
	}
}
