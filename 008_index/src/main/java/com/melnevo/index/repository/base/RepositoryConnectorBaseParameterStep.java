package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.Nullable;

/**
 * Common step parameters that each VCS repository adapter shares.
 */
public class RepositoryConnectorBaseParameterStep {
	private static final Logger LOGGER = LogManager.getLogger();

	/** @see #pathSuffix */
	public static final String PATH_SUFFIX_PARAMETER = "path-suffix";
	/** @see #startDateOrRevision */
	public static final String START_REVISION_PARAMETER = "start-revision";
	/** @see #endDateOrRevision */
	public static final String END_REVISION_PARAMETER = "end-revision";
	/** @see #minimalStartTimestamp */
	public static final String MINIMAL_START_TIMESTAMP_PARAMETER = "minimal-start-timestamp";
	/** @see #defaultBranchName */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER = "default-branch-name";
	/** @see #branchingEnabled */
	public static final String BRANCHING_PARAMETER = "branching";
	/** @see #branchPathSuffix */
	public static final String BRANCH_PATH_SUFFIX_PARAMETER = "branch-path-suffix";
	/** @see #projectId */
	public static final String INTERNAL_PROJECT_ID_PARAMETER = "internal-project-id";
	/** @see #connectionIdentifier */
	public static final String CONNECTION_IDENTIFIER_PARAMETER = "connection-identifier";
	/** Time between two consecutive polls of the repository. */
	public static final String POLLING_INTERVAL_PARAMETER = "polling-interval";
	/** Whether the connector should handle only HIDDEN_ELEMENT sources. FOR INTERNAL USE ONLY! */
	public static final String HIDDEN_ELEMENT_CONNECTOR_PARAMETER = "hidden-element-connector";

	/**
	 * Pattern to transform branch names.
	 */
	public static final String BRANCH_RENAME_PATTERN_PARAMETER = "branch-rename-pattern";

	// Ant patterns
	private static final String CODE_INCLUDE_EXCLUDE_PATTERN = "code-";
	/** Exclude pattern for paths (as Ant pattern) */
	public static final String CODE_EXCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";
	/** Include pattern for paths (as Ant pattern) */
	public static final String CODE_INCLUDE_PATTERN_PARAMETER = CODE_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	// Regex patterns
	private static final String BRANCH_INCLUDE_EXCLUDE_PATTERN = "branch-";
	/** Exclude pattern for branch names (as regex patterns). */
	public static final String BRANCH_EXCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";
	/** Include pattern for branch names (as regex patterns). */
	public static final String BRANCH_INCLUDE_PATTERN_PARAMETER = BRANCH_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	// Test Code
	private static final String TEST_CODE_INCLUDE_EXCLUDE_PATTERN = "test-code-";

	/** Exclude pattern for paths of test files (in the syntax of the configured {@link EPatternType}) */
	public static final String TEST_CODE_EXCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";
	/** Include pattern for paths of test files (in the syntax of the configured {@link EPatternType}) */
	public static final String TEST_CODE_INCLUDE_PATTERN_PARAMETER = TEST_CODE_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/** Type of the test code patterns defined in {@link #testCodePatternSupport} */
	public static final String TEST_CODE_PATTERN_TYPE_PARAMETER = "test-code-pattern-type";

	/**
	 * One minute, used whenever no polling interval is configured or set on the builder.
	 */
	public static final Duration DEFAULT_POLLING_INTERVAL = Duration.ofMinutes(1);

	/**
	 * Experimental feature to store branch history.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private BranchPointerHistoryIndex branchPointerHistoryIndex;

	/**
	 * Required parameter, so unlike the optional ones it has no default here; the builder never
	 * sets it, and objects built that way return null from getProjectId().
	 */
	@StepParameter(INTERNAL_PROJECT_ID_PARAMETER)
	private InternalProjectId projectId;
	/**
	 * Defaults to an empty string rather than null, so callers can append it to a path without a
	 * null check.
	 */
	@StepParameter(value = PATH_SUFFIX_PARAMETER, optional = true)
	private String pathSuffix = "";

	/**
	 * Date or revision from which on to start reading data (if a suitable data in the
	 * format that the given repository adapter uses is present for all
	 * repositories/files involved).
	 */
	@StepParameter(value = START_REVISION_PARAMETER, optional = true)
	private String startDateOrRevision;

	/**
	 * Specifies the timestamp of the first valid commit.
	 */
	@StepParameter(value = MINIMAL_START_TIMESTAMP_PARAMETER, optional = true)
	private long minimalStartTimestamp = 0;

	/**
	 * Date or revision at which to stop reading data.
	 */
	@StepParameter(value = END_REVISION_PARAMETER, optional = true)
	private String endDateOrRevision;

	/** @see #getDefaultBranchName() */
	@StepParameter(DEFAULT_BRANCH_NAME_PARAMETER)
	private String defaultBranchName;

	/** @see #isBranchingEnabled() */
	@StepParameter(value = BRANCHING_PARAMETER, optional = true)
	private boolean branchingEnabled;

	/** @see #getBranchPathSuffix() */
	@StepParameter(value = BRANCH_PATH_SUFFIX_PARAMETER, optional = true)
	private String branchPathSuffix = "";

	/**
	 * The name prefix combined with "include-pattern" and "exclude-pattern" yields the parameter
	 * names defined above, so changing a prefix constant renames both configuration parameters.
	 */
	@StepParameterObject(namePrefix = CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> codePatternSupport = new IncludeExcludeStepParameter<>(IncludeExcludeAntPatternSupport::new);

	@StepParameterObject(namePrefix = BRANCH_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> branchPatternSupport = new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

	/**
	 * The factory is a method reference on this instance, so it reads testCodePatternType when the
	 * patterns are turned into a support object, not when this field is initialised; the pattern
	 * type can therefore be set after this field without being ignored.
	 */
	@StepParameterObject(namePrefix = TEST_CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludePatternSupportBase> testCodePatternSupport = new IncludeExcludeStepParameter<>(this::createTestCodePatternSupport);

	@StepParameter(value = TEST_CODE_PATTERN_TYPE_PARAMETER, optional = true)
	private EPatternType testCodePatternType = EPatternType.ANT;

	/**
	 * Public and mutable, so it can change outside the builder as well; the builder passes any
	 * value on without checking it for null or a non-positive length.
	 */
	@StepParameter(value = POLLING_INTERVAL_PARAMETER, optional = true)
	public Duration pollingInterval = DEFAULT_POLLING_INTERVAL;

	/**
	 * Defaults to false, so a connector handles ordinary sources unless this is set.
	 */
	@StepParameter(value = HIDDEN_ELEMENT_CONNECTOR_PARAMETER, optional = true)
	private boolean hiddenElementConnector = false;

	/** @see #getBranchTransformations() */
	@StepParameter(value = BRANCH_RENAME_PATTERN_PARAMETER, optional = true)
	private final PairList<String, String> branchTransformationInput = new PairList<>();

	/** @see #getConnectionIdentifier() */
	@StepParameter(CONNECTION_IDENTIFIER_PARAMETER)
	private String connectionIdentifier;

	/**
	 * Builds the test code support in the syntax chosen by testCodePatternType. The switch covers
	 * every EPatternType constant and has no default branch, so adding a constant to that enum
	 * makes this switch fail to compile until the new type is handled here.
	 */
	private IncludeExcludePatternSupportBase createTestCodePatternSupport(List<String> inPattern, List<String> exPattern) {
		return switch (testCodePatternType) {
			case ANT -> new IncludeExcludeAntPatternSupport(inPattern, exPattern);
			case REGEX -> new IncludeExcludeRegexSupport(inPattern, exPattern);
		};
	}

	/**
	 * @see #branchPointerHistoryIndex
	 */
	@ApiStatus.Experimental
	public BranchPointerHistoryIndex getBranchPointerHistoryIndex() {
		return branchPointerHistoryIndex;
	}

	/**
	 * @see #codePatternSupport
	 */
	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return codePatternSupport.get();
	}

	/**
	 * @see #branchPatternSupport
	 */
	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport.get();
	}

	/**
	 * @see #testCodePatternSupport
	 */
	public IncludeExcludePatternSupportBase getTestCodePatternSupport() {
		return testCodePatternSupport.get();
	}

	/**
	 * Returns {@link #connectionIdentifier}
	 */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/**
	 * Returns {@link #branchPathSuffix}
	 */
	public String getBranchPathSuffix() {
		return branchPathSuffix;
	}

	/**
	 * Returns {@link #pathSuffix}
	 */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/**
	 * Returns {@link #startDateOrRevision}
	 */
	@Nullable
	public String getStartDateOrRevision() {
		return startDateOrRevision;
	}

	/**
	 * Returns {@link #endDateOrRevision}
	 */
	@Nullable
	public String getEndDateOrRevision() {
		return endDateOrRevision;
	}

	/**
	 * Returns {@link #minimalStartTimestamp}
	 */
	public long getMinimalStartTimestamp() {
		return minimalStartTimestamp;
	}

	/**
	 * Returns {@link #pollingInterval}
	 */
	public Duration getPollingInterval() {
		return pollingInterval;
	}

	/**
	 * {@return The value of <code>hiddenElementConnector</code>}
	 */
	public boolean isHiddenElementConnector() {
		return hiddenElementConnector;
	}

	/**
	 * {@return the configured transformations that determine branch names.}
	 */
	public StringTransformation getBranchTransformations() {
		// Each call builds a new StringTransformation from the configured pairs, so callers that
		// need it repeatedly should keep the result. Pairs are added in their configured order.
		StringTransformation branchTransformation = new StringTransformation();
		for (Pair<String, String> entry : branchTransformationInput) {
			try {
				branchTransformation.add(entry.getFirst(), entry.getSecond());
			} catch (SolmeRioException e) {
				// An invalid pair is logged and skipped instead of failing the whole step, so the
				// result may hold fewer transformations than were configured; with no pairs
				// configured the result is empty.
				LOGGER.atError().withThrowable(e).log("Skipping invalid branch transformation {} -> {}", entry.getFirst(), entry.getSecond());
			}
		}
		return branchTransformation;
	}

	/** The default branch of the repository. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/**
	 * Whether branch analysis has been enabled.
	 */
	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/**
	 * {@return Builder for constructing this class}
	 *
	 * @param connectionIdentifier identifier of the connection to this repository in Melnevo
	 */
	public static RepositoryConnectorBaseParameterStepBuilder builder(String connectionIdentifier,
			String defaultBranchName) {
		return new RepositoryConnectorBaseParameterStepBuilder(connectionIdentifier, defaultBranchName);
	}

	/**
	 * Unique identifier of the project for which data is queried.
	 */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Builder for constructing this class in a safe and easy way */
	public static class RepositoryConnectorBaseParameterStepBuilder {

		/**
		 * The builder fills in and returns this single instance, so calling build() twice gives
		 * back the same object, and setter calls made after build() still change it.
		 */
		private final RepositoryConnectorBaseParameterStep parameter = new RepositoryConnectorBaseParameterStep();

		/**
		 * The two required values are taken here because build() asserts that both are non-null.
		 */
		private RepositoryConnectorBaseParameterStepBuilder(String connectionIdentifier, String defaultBranchName) {
			parameter.connectionIdentifier = connectionIdentifier;
			parameter.defaultBranchName = defaultBranchName;
		}

		/**
		 * Sets the code patterns equal to the parameters of the passed {@code codePatternSupport}
		 */
		public RepositoryConnectorBaseParameterStepBuilder withCodePattern(
				IncludeExcludeAntPatternSupport codePatternSupport) {
			// Patterns may be set only once per builder; a second call fails the assertion instead
			// of merging both pattern sets.
			assertPatternsAreEmpty(parameter.codePatternSupport, "code");
			parameter.codePatternSupport.addPatterns(codePatternSupport.getIncludePatterns(),
					codePatternSupport.getExcludePatterns());
			return this;
		}

		/**
		 * Sets the test code patterns equal to the parameters of the passed {@code testCodePatternSupport}
		 */
		public RepositoryConnectorBaseParameterStepBuilder withTestCodePattern(
				IncludeExcludePatternSupportBase testCodePatternSupport) {
			// The patterns are copied as plain include and exclude lists, so the type of the
			// passed support is not kept; it is the builder's test code pattern type that decides
			// whether they are read as Ant or regex.
			assertPatternsAreEmpty(parameter.testCodePatternSupport, "test");
			parameter.testCodePatternSupport.addPatterns(testCodePatternSupport.getIncludePatterns(),
					testCodePatternSupport.getExcludePatterns());
			return this;
		}

		/**
		 * Sets the branch patterns equal to the parameters of the passed {@code branchPatternSupport}
		 */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(
				IncludeExcludeRegexSupport branchPatternSupport) {
			// Only the pattern lists are copied, not the passed object, so later changes to it do
			// not reach this parameter.
			return withBranchPattern(branchPatternSupport.getIncludePatterns(), branchPatternSupport.getExcludePatterns());
		}

		/**
		 * @param includePatterns must be valid regex patterns, not Ant patterns
		 */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(List<String> includePatterns,
				List<String> excludePatterns) {
			// Shares the set-once rule with the other pattern setters; both overloads go through
			// this check.
			assertPatternsAreEmpty(parameter.branchPatternSupport, "branch");
			parameter.branchPatternSupport.addPatterns(includePatterns, excludePatterns);
			return this;
		}

		/**
		 * The type name only shapes the assertion message, so it is free text and has no effect on
		 * which patterns are checked.
		 */
		private static void assertPatternsAreEmpty(IncludeExcludeStepParameter<?> includeExcludeStepParameter, String type) {
			CCSMAssert.isTrue(includeExcludeStepParameter.isEmpty(), "Can only add " + type + " patterns to the builder once.");
		}

		/**
		 * The date or revision from which on data is read in Melnevo.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withStartRevision(String startDateOrRevision) {
			parameter.startDateOrRevision = startDateOrRevision;
			return this;
		}

		/**
		 * The date or revision after which data is not read in Melnevo.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withEndRevision(String endDateOrRevision) {
			parameter.endDateOrRevision = endDateOrRevision;
			return this;
		}

		/**
		 * Whether branch analysis is enabled.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withBranchingEnabled(boolean branchingEnabled) {
			parameter.branchingEnabled = branchingEnabled;
			return this;
		}

		/**
		 * Suffix for the repository path.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withPathSuffix(String pathSuffix) {
			parameter.pathSuffix = pathSuffix;
			return this;
		}

		/**
		 * Suffix for the repository branch paths.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPathSuffix(String branchPathSuffix) {
			parameter.branchPathSuffix = branchPathSuffix;
			return this;
		}

		public RepositoryConnectorBaseParameterStepBuilder withPollingInterval(Duration pollingInterval) {
			parameter.pollingInterval = pollingInterval;
			return this;
		}

		/** See {@link RepositoryConnectorBaseParameterStep#testCodePatternType} */
		public RepositoryConnectorBaseParameterStepBuilder withTestCodePatternType(EPatternType patternType) {
			parameter.testCodePatternType = patternType;
			return this;
		}

		/**
		 * {@return fully constructed object}
		 */
		public RepositoryConnectorBaseParameterStep build() {
			// Only these two fields are checked; every other field keeps its field default when
			// its setter was not called.
			CCSMAssert.isNotNull(parameter.connectionIdentifier, "Connection identifier must be set.");
			CCSMAssert.isNotNull(parameter.defaultBranchName, "Default branch name must be set.");
			return parameter;
		}
	}
}
