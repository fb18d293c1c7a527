package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Receives the basic parameters for repository connector implementations.
 */
public class RepositoryConnectorBaseParameterStep {

	/** Constant for {@value #PATH_SUFFIX_PARAMETER} parameter. */
	public static final String PATH_SUFFIX_PARAMETER = "path-suffix";

	/** Constant for {@value #START_REVISION_PARAMETER} parameter. */
	public static final String START_REVISION_PARAMETER = "start-revision";

	/** Constant for {@value #END_REVISION_PARAMETER} parameter. */
	public static final String END_REVISION_PARAMETER = "end-revision";

	/** Constant for {@value #MINIMAL_START_TIMESTAMP_PARAMETER} parameter. */
	public static final String MINIMAL_START_TIMESTAMP_PARAMETER = "minimal-start-timestamp";

	/** Constant for {@value #DEFAULT_BRANCH_NAME_PARAMETER} parameter. */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER = "default-branch-name";

	/** Constant for {@value #BRANCHING_PARAMETER} parameter. */
	public static final String BRANCHING_PARAMETER = "branching";

	/** Constant for {@value #BRANCH_PATH_SUFFIX_PARAMETER} parameter. */
	public static final String BRANCH_PATH_SUFFIX_PARAMETER = "branch-path-suffix";

	/** Constant for {@value #INTERNAL_PROJECT_ID_PARAMETER} parameter. */
	public static final String INTERNAL_PROJECT_ID_PARAMETER = "internal-project-id";

	/** Constant for {@value #CONNECTION_IDENTIFIER_PARAMETER} parameter. */
	public static final String CONNECTION_IDENTIFIER_PARAMETER = "connection-identifier";

	/** Constant for {@value #POLLING_INTERVAL_SECONDS_PARAMETER} parameter. */
	public static final String POLLING_INTERVAL_SECONDS_PARAMETER = "polling-interval";

	/** Prefix for the code pattern properties. */
	private static final String CODE_INCLUDE_EXCLUDE_PATTERN = "code-";

	/** Constant for {@value #CODE_EXCLUDE_PATTERN_PARAMETER} parameter. */
	public static final String CODE_EXCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	/** Constant for {@value #CODE_INCLUDE_PATTERN_PARAMETER} parameter. */
	public static final String CODE_INCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/** Prefix for the branch name pattern properties. */
	private static final String BRANCH_INCLUDE_EXCLUDE_PATTERN = "branch-";

	/** Constant for {@value #BRANCH_EXCLUDE_PATTERN_PARAMETER} parameter. */
	public static final String BRANCH_EXCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	/** Constant for {@value #BRANCH_INCLUDE_PATTERN_PARAMETER} parameter. */
	public static final String BRANCH_INCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/** Prefix for the test code pattern properties. */
	private static final String TEST_CODE_INCLUDE_EXCLUDE_PATTERN = "test-code-";

	/** Constant for {@value #TEST_CODE_EXCLUDE_PATTERN_PARAMETER} parameter. */
	public static final String TEST_CODE_EXCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	/** Constant for {@value #TEST_CODE_INCLUDE_PATTERN_PARAMETER} parameter. */
	public static final String TEST_CODE_INCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/** The default polling interval time. */
	public static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60;

	/** The unique identifier for the project. */
	@StepParameter(INTERNAL_PROJECT_ID_PARAMETER)
	private InternalProjectId projectId;

	/** The path from where on the repository should be indexed. */
	@StepParameter(value = PATH_SUFFIX_PARAMETER, optional = true)
	private String pathSuffix = "";

	/** The start date or revision for the history scan (optional) */
	@StepParameter(value = START_REVISION_PARAMETER, optional = true)
	private String startDateOrRevision;

	/** Define the start date for analysis as timestamp in milliseconds since January 1, 1970 UTC. */
	@StepParameter(value = MINIMAL_START_TIMESTAMP_PARAMETER, optional = true)
	private long minimalStartTimestamp = 0L;

	/** The end date or revision for limiting the history scan (optional) */
	@StepParameter(value = END_REVISION_PARAMETER, optional = true)
	private String endDateOrRevision;

	/** Name of the default branch. */
	@StepParameter(value = DEFAULT_BRANCH_NAME_PARAMETER)
	private String defaultBranchName;

	/** Whether branches other than the default branch are analyzed. */
	@StepParameter(value = BRANCHING_PARAMETER,optional = true)
	private boolean branchingEnabled;


	/** The repository relative path of a branch. */
	@StepParameter(value = BRANCH_PATH_SUFFIX_PARAMETER, optional = true)
	private String branchPathSuffix = "";

	/** The {@link IncludeExcludeAntPatternSupport pattern support object} for the code (optional). */
	@StepParameterObject(namePrefix = CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> codePatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeAntPatternSupport::new);

	/** The {@link IncludeExcludeRegexSupport regular expression support object} for the branches (optional). */
	@StepParameterObject(namePrefix = BRANCH_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> branchPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	/** The {@link IncludeExcludeAntPatternSupport pattern support object} for the test code (optional). */
	@StepParameterObject(namePrefix = TEST_CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> testCodePatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeAntPatternSupport::new);

	/**
	 * Defines the number of seconds to wait after the last indexing run before requesting new revisions from the
	 * connected repository.
	 */
	@StepParameter(value = POLLING_INTERVAL_SECONDS_PARAMETER, optional = true)
	public int pollingIntervalSeconds = DEFAULT_POLLING_INTERVAL_SECONDS;

	/** The unique identifier for the connection to the repository. */
	@StepParameter(value = CONNECTION_IDENTIFIER_PARAMETER)
	private String connectionIdentifier;

	/** Returns the {@link IncludeExcludeAntPatternSupport pattern support object} for the code. */
	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return codePatternSupport.get();
	}

	/** Returns the {@link IncludeExcludeRegexSupport regular expression support object} for the branches. */
	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport.get();
	}

	/** Returns the {@link IncludeExcludeAntPatternSupport pattern support object} for the test code. */
	public IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return testCodePatternSupport.get();
	}

	/** Returns the {@value #CONNECTION_IDENTIFIER_PARAMETER}. */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** Returns the branch path suffix. */
	public String getBranchPathSuffix() {
		return branchPathSuffix;
	}

	/** Returns the {@value #PATH_SUFFIX_PARAMETER} parameter */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Returns the {@value #START_REVISION_PARAMETER} parameter */
	public @Nullable String getStartDateOrRevision() {
		return startDateOrRevision;
	}

	/** Returns the {@value #END_REVISION_PARAMETER} parameter */
	public @Nullable String getEndDateOrRevision() {
		return endDateOrRevision;
	}

	/** Returns the {@value #MINIMAL_START_TIMESTAMP_PARAMETER} parameter */
	public long getMinimalStartTimestamp() {
		return minimalStartTimestamp;
	}

	/** Returns the {@link #pollingIntervalSeconds} parameter */
	public int getPollingIntervalSeconds() {
		return pollingIntervalSeconds;
	}

	/** Gets the default branch name for this repository. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns whether the branching is turned on */
	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/** Returns a builder instance to create base connectors. */
	public static RepositoryConnectorBaseParameterStepBuilder builder(String connectionIdentifier, String defaultBranchName) {
		return new RepositoryConnectorBaseParameterStepBuilder(connectionIdentifier, defaultBranchName);
	}

	/** Returns the internal project id. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Builder class for the {@link RepositoryConnectorBaseParameterStep} to build instances without relying on
	 * {@link StepParameter} annotated classes.
	 */
	public static class RepositoryConnectorBaseParameterStepBuilder {

		/**
		 * The builder fills this one instance directly; build() returns it without copying, so
		 * reusing the builder afterwards changes the returned object.
		 */
		private final RepositoryConnectorBaseParameterStep parameter = new RepositoryConnectorBaseParameterStep();

		private RepositoryConnectorBaseParameterStepBuilder(String connectionIdentifier, String defaultBranchName) {
			// Setting private fields directly bypasses the annotated parameter injection, which is
			// why the builder is nested in this class.
			parameter.connectionIdentifier = connectionIdentifier;
			parameter.defaultBranchName = defaultBranchName;
		}

		public RepositoryConnectorBaseParameterStepBuilder withCodePattern(IncludeExcludeAntPatternSupport codePatternSupport) {
			// Each pattern kind may be set only once per builder; a second call fails the
			// assertion instead of merging or replacing patterns.
			assertPatternsAreEmpty(parameter.codePatternSupport, "code");
			parameter.codePatternSupport.addPatterns(codePatternSupport.getIncludePatterns(),
					codePatternSupport.getExcludePatterns());
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withTestCodePattern(
				IncludeExcludeAntPatternSupport testCodePatternSupport) {
			assertPatternsAreEmpty(parameter.testCodePatternSupport, "test");
			parameter.testCodePatternSupport.addPatterns(testCodePatternSupport.getIncludePatterns(),
					testCodePatternSupport.getExcludePatterns());
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(IncludeExcludeRegexSupport branchPatternSupport) {
			// Only the include and exclude lists are taken over; the passed support object itself
			// is not stored.
			return withBranchPattern(branchPatternSupport.getIncludePatterns(), branchPatternSupport.getExcludePatterns());
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(List<String> includePatterns,
				List<String> excludePatterns) {
			assertPatternsAreEmpty(parameter.branchPatternSupport, "branch");
			parameter.branchPatternSupport.addPatterns(includePatterns, excludePatterns);
			return this;
		}

		private static void assertPatternsAreEmpty(IncludeExcludeStepParameter<?> includeExcludeStepParameter, String type) {
			// The type string only shapes the message, e.g. "Can only add branch patterns to the
			// builder once."
			CCSMAssert.isTrue(includeExcludeStepParameter.isEmpty(), "Can only add " + type + " patterns to the builder once.");
		}

		/**
		 * Null is allowed and means no start bound, matching the nullable getter.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withStartRevision(String startDateOrRevision) {
			parameter.startDateOrRevision = startDateOrRevision;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withEndRevision(String endDateOrRevision) {
			parameter.endDateOrRevision = endDateOrRevision;
			return this;
		}

		/** Sets whether branching is enabled. */
		public RepositoryConnectorBaseParameterStepBuilder withBranchingEnabled(boolean branchingEnabled) {
			parameter.branchingEnabled = branchingEnabled;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withPathSuffix(String pathSuffix) {
			parameter.pathSuffix = pathSuffix;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withBranchPathSuffix(String branchPathSuffix) {
			parameter.branchPathSuffix = branchPathSuffix;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withPollingIntervalSeconds(int pollingIntervalSeconds) {
			// No range check is made here, so zero or negative values pass through unchanged.
			parameter.pollingIntervalSeconds = pollingIntervalSeconds;
			return this;
		}

		public RepositoryConnectorBaseParameterStep build() {
			// Only null is checked here; an empty identifier or branch name passes build() but
			// fails the RepositoryConnectionBase constructor.
			CCSMAssert.isNotNull(parameter.connectionIdentifier, "Connection identifier must be set.");
			CCSMAssert.isNotNull(parameter.defaultBranchName, "Default branch name must be set.");
			return parameter;
		}
	}
}
