package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ICommitTreeConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.net.URI;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Base descriptor for the configuration parameters of repository connectors.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase implements ICommitTreeConnectorDescriptor {

	/** Parameter name for the language mapping option. */
	public static final String LANGUAGE_MAPPING_PARAMETER_NAME = "Language mapping";

	/** Parameter name for the start-revision option. */
	public static final String START_REVISION_PARAMETER_NAME = "Start revision";

	/** Parameter name for the end-revision option. */
	public static final String END_REVISION_PARAMETER_NAME = "End revision";

	/** Parameter name for the report mapping option. */
	public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";

	/** Parameter name for the repository identifier option. */
	public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";

	/** Parameter name for the default branch option. */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";

	/**
	 * Parameter name for included file-names (Ant pattern) option.
	 */
	public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";

	/**
	 * Parameter name for excluded file-names (Ant pattern) option.
	 */
	public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";

	/**
	 * Parameter name for the partition pattern option.
	 */
	public static final String PARTITION_PATTERN_PARAMETER_NAME = "Partition Pattern";

	/**
	 * Parameter name for the source library connector option.
	 */
	public static final String SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME = "Source library connector";

	/** Parameter name for the path transformation (RegEx) option. */
	public static final String PATH_TRANSFORMATION_PARAMETER_NAME = "Path transformation";

	/** Parameter name for the encoding option. */
	protected static final String ENCODING_PARAMETER_NAME = "Encoding";

	/** Parameter name for the text filter (RegEx) option. */
	public static final String TEXT_FILTER_PARAMETER_NAME = "Text filter";

	/**
	 * Parameter name for the branch transformation (RegEx) option.
	 */
	protected static final String BRANCH_TRANSFORMATION_PARAMETER_NAME = "Branch transformation";

	/** Parameter name for the content-exclude (RegEx) option. */
	public static final String CONTENT_EXCLUDE_PARAMETER_NAME = "Content exclude";

	/** Parameter name for the partitions required for the security view. */
	public static final String PARTITION_REQUIRED_FOR_SECURITY_VIEW_NAME = "Partitions Required for Security View";

	/**
	 * Error message shown if the default branch name has not been configured.
	 */
	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY = "The default branch name must not be empty.";

	/**
	 * Pattern for issue ids in commit messages, read once at class load from a system property;
	 * the default captures a run of digits.
	 */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = System
			.getProperty("com.melnevo.issue-csv.pattern", "(\\d+)");
	/**
	 * Parameter name for included branches (RegEx) option.
	 */
	public static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

	/**
	 * Parameter name for excluded branches (RegEx) option.
	 */
	public static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

	/**
	 * Error message shown if the default branch name has been excluded from all
	 * branches
	 */
	public static final String CONFIGURE_EXCLUDE_BRANCHES_ERROR_MESSAGE_DEFAULT = "The default branch name must not be excluded using the 'Excluded branches' option.";

	public static final String TEST_CODE_INCLUDE_PARAMETER_NAME = "Test-code path pattern";

	private static final String TEST_CODE_EXCLUDE_PARAMETER_NAME = "Test-code path exclude pattern";

	/**
	 * Parameter name for enabling branch analysis option.
	 */
	public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";

	/** Parameter name for the file-size-exclude option. */
	private static final String FILE_SIZE_EXCLUDE_PARAMETER_NAME = "File-size exclude";

	/**
	 * Parameter name for polling interval.
	 */
	protected static final String POLLING_INTERVAL_PARAMETER_NAME = "Polling interval";

	/** The default repository identifier (if repository is used only once). */
	public static final String DEFAULT_REPOSITORY_IDENTIFIER = "repository1";

	/**
	 * Parameter name for repository identifier prepends.
	 */
	public static final String PREPEND_REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Prepend repository identifier";

	/**
	 * Parameter name for the path prefix transformation (String) option.
	 */
	public static final String PATH_PREFIX_TRANSFORMATION_PARAMETER_NAME = "Path prefix transformation";

	/** The repository identifier to be used in the UI. */
	@ConfigExposed(name = REPOSITORY_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the repository. This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = DEFAULT_REPOSITORY_IDENTIFIER;

	/** A meaningful default branch name. */
	@ConfigExposed(name = DEFAULT_BRANCH_NAME_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The name of the default branch. This branch is used as the default in the Web UI and as the target for external uploads, if no other branch is chosen/specified. This setting needs to be identical over all repository connectors configured for this project. Must not be empty, but can be set to any value if branching is disabled.")
	protected String defaultBranchName;

	/**
	 * Ant patterns describing the file paths to be considered test code. Files that match one of the given patterns are
	 * considered to be test code unless also matched by a pattern in {@link #TEST_CODE_EXCLUDE_PARAMETER_NAME}.
	 * Files matched as test code will be excluded from test gap tree maps.
	 */
	@ConfigExposed(name = TEST_CODE_INCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Ant patterns describing the file paths to be considered test code. Files that match one of the given patterns are considered to be test code unless also " +
			"matched by a pattern in `" + TEST_CODE_EXCLUDE_PARAMETER_NAME + "`. " +
			"Patterns can be separated by comma or newline. " +
			"Files matched as test code will be excluded from test gap tree maps.\n" + "Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> testCodeIncludePatterns = new ArrayList<>();

	/**
	 * Ant patterns describing the file paths that should be excluded from the test-code files matched by option
	 * {@link #TEST_CODE_INCLUDE_PARAMETER_NAME}. Files that match one of the given patterns will not be considered
	 * test code.
	 */
	@ConfigExposed(name = TEST_CODE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Ant patterns describing the file paths that should be excluded from the test-code files matched" +
			" by option `" + TEST_CODE_INCLUDE_PARAMETER_NAME + "`. Files that match one of the given patterns will " +
			"not be considered " +
			"test code. Patterns can be separated by comma or newline\n" + "Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> testCodeExcludePatterns = new ArrayList<>();

	/** Whether to include the repository identifier as path prefix. */
	@ConfigExposed(name = PREPEND_REPOSITORY_IDENTIFIER_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Whether to include the repository identifier as a prefix for the created file paths.")
	public boolean prependRepositoryIdentifier = false;

	/** Ant patterns describing the files to be read from the repository. */
	@ConfigExposed(name = INCLUDED_FILE_NAMES_PARAMETER_NAME, description = "Ant patterns describing the files to be read from the repository. Files will be matched case-insensitively. "
			+ "Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **.java\n"
			+ "    **/*.js\n"
			+ "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js\n"
			+ "Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/** Ant patterns describing the files to be excluded from the repository. */
	@ConfigExposed(name = EXCLUDED_FILE_NAMES_PARAMETER_NAME, description = "Ant patterns describing the files to be excluded from the repository. Files will be matched case-insensitively. "
			+ "Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **/*test/*\n"
			+ "    **/*Test*\n"
			+ "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*\n"
			+ "Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/** Whether to analyze branches. */
	@ConfigExposed(name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Whether not only the main line but also branches should be analyzed.", dependentOptions = {
			INCLUDED_BRANCHES_PARAMETER_NAME, EXCLUDED_BRANCHES_PARAMETER_NAME })
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/** RegEx expressions describing branch paths to be read from the repository. */
	@ConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Regex patterns describing the branches to be read from the repository. Patterns can be separated by comma " +
			"or newline. Leave empty to include all branches.\n" +
			"Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/** RegEx expressions describing branch paths that should be skipped. */
	@ConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Regex patterns describing the branches to be excluded from the repository. Patterns can be separated by comma " +
			"or newline\n" + "Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/** The first date or revision to be read. */
	@ConfigExposed(name = START_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The first date or revision to be read. The preselected 'branching configuration' will use the earliest value from the branch configuration.")
	protected String startRevision = "";

	/** The last date or revision to be read. */
	@ConfigExposed(name = END_REVISION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "The last date or revision to be read. The preselected 'latest revision' will read the history up to the latest revision.")
	protected String endRevision = null;

	/**
	 * Regular expressions that will be removed from the text of each file read
	 * from the repository.
	 */
	@ConfigExposed(name = TEXT_FILTER_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A list of regular expressions describing what parts of a file should be excluded from analysis, e.g. generated code. The " +
			"syntax conforms to Java regular expressions. Multiple patterns can be separated by line break or comma.\n" +
			"Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. " +
			"\n" + "Lines starting with '##' are ignored.", multilineText = true)
	protected final List<String> textFilter = new ArrayList<>();

	/**
	 * Mapping from ant pattern to language used to override default language
	 * mapping of ant patterns.
	 */
	@ConfigExposed(name = LANGUAGE_MAPPING_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from ant pattern to language used to override default language mapping. " +
			"Example: **.jav -> JAVA, **/code/*.sql -> PLSQL")
	private final PairList<String, String> languageMapping = new PairList<>();

	/**
	 * Mapping from ant pattern to the report format to be imported.
	 */
	@ConfigExposed(name = ANALYSIS_REPORT_MAPPING_NAME, visibility = EConfigVisibility.EXPERT, description = "Mapping from ant pattern to report format to be imported. " +
			"Example: **/junit.xml -> JUNIT, **/jacoco.xml -> JACOCO")
	protected PairList<String, String> reportMapping = reportMappingDefaultValue();

	/** The pattern to extract the partition */
	@ConfigExposed(name = PARTITION_PATTERN_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A regular expression to extract the partition from the path of the artifacts. The first non-null group " +
			"is used as partition e.g.  use sub-folders of coverage as partition \"coverage/([^/]+)/\"")
	public String partitionPattern = partitionPatternDefaultValue();

	/** Allows to exclude the content of files based on a regex. */
	@ConfigExposed(name = CONTENT_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "A comma-separated list of filters that removes the complete content of an file (i.e., content is shown " +
			"in grey and not analyzed) based on a regular expression matched against the " +
			"file's content. The syntax conforms to Java regular expressions." +
			"The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) will exclude all files containing the substring 'generated'. \n" +
			"Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. " +
			"\n" + "Lines starting with '##' are ignored.", multilineText = true)
	protected final List<String> contentExclude = new ArrayList<>();

	/**
	 * A size limit used to exclude large files (i.e., content is shown in grey
	 * and not analyzed). The default limit is 1MB which corresponds to about
	 * 20-30 kLOC.
	 */
	@ConfigExposed(name = FILE_SIZE_EXCLUDE_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "A file size limit (i.e., contents of larger files are shown in grey and not analyzed). The file " +
			"size is given in bytes with units (B, KB, KiB, ...). The default limit is 1MB which corresponds to about 20-30 kLOC.")
	private String fileSizeExclude = "1MB";

	@ConfigExposed(name = POLLING_INTERVAL_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds (default is 60 seconds).", changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	@ConfigExposed(name = SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only be used for source library lookup, but not for analysis. " +
			"Library files will also not be visible in Melnevo. For example, this can be used for third-party C/C++ header files " +
			"that are required for compilation.")
	public boolean sourceLibraryConnector = false;

	@ConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be polled after the current head is reached.")
	public boolean runToExhaustion = false;

	/**
	 * Whether to preserve commits without relevant changes. Fork commits are always preserved.
	 */
	@ConfigExposed(name = "Preserve empty commits", visibility = EConfigVisibility.EXPERT, description = "If this is true, Melnevo also reads and processes commits without relevant changes. This can be " +
			"useful for showing these in the activity stream as well or for post-processing empty commits (e.g. for Gerrit " +
			"voting). Disabling this can improve performance. Please note that all fork commits will be preserved in any " +
			"case, even if they are empty and this option is not set.")
	public boolean keepEmptyCommits = true;

	/**
	 * The maximum size of the deltas produced by this connector.
	 */
	@ConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).", changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** Prefix transformations that are applied to the paths from the repository. */
	@ConfigExposed(name = PATH_PREFIX_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Prefix transformations that are applied to the paths from the repository. " +
			"So a path that matches a given prefix has this prefix replaced by the matched value. " +
			"Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** Regex transformations that are applied to the paths from the repository. */
	@ConfigExposed(name = PATH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the paths from the repository. Example: " +
			"'/trunk/ -> /'")
	private final PairList<String, String> pathTransformation = new PairList<>();

	/**
	 * An encoding to be used when reading files from this repository. If empty,
	 * the platform's default is used.
	 */
	@ConfigExposed(name = ENCODING_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. Leave this empty " +
			"to use the platform's default encoding.")
	public String encodingName = "";

	/** Regex transformations that are applied to the authors of the repository. */
	@ConfigExposed(name = "Author transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the authors of the repository. \n" +
			"\n" +
			"Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** Regex transformations that are applied to the branch names of the repository. */
	@ConfigExposed(name = BRANCH_TRANSFORMATION_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the branch names of the repository. The mapping " +
			"should be one-to-one.\n" +
			"\n" +
			"Note that include/exclude patterns for branch names are evaluated before the transformation." +
			"\n" +
			"\n" +
			"Example: 'master -> main'." +
			"\n" +
			"\n" +
			"The precondition for the transformation is that no actual branch with the same name as the transformation target " +
			"(e.g., 'main' in the previous example) is analysed. " +
			"To ensure this, the transformation targets are automatically added to the list of excluded branches.")
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** The external upload partitions that are expected to be present to assess the security of the project. */
	@ConfigExposed(name = PARTITION_REQUIRED_FOR_SECURITY_VIEW_NAME, visibility = EConfigVisibility.EXPERT, description = "List of external upload partitions that are expected to be present to assess the security of the project.", changeRequiresReAnalysis = false)
	public final List<String> partitionsRequiredForSecurityOverview = new ArrayList<>();

	protected String changeRetrieverTriggerName;

	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		this.defaultBranchName = defaultBranchName;
	}

	public String getConnectorIdentifier() {
		return getRepositoryIdentifier();
	}

	public String getConnectorIdentifierOptionName() {
		return REPOSITORY_IDENTIFIER_PARAMETER_NAME;
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		indexCreator.createProjectIndex(RepositoryOriginalPathIndex.class);

		// Index names are derived from the repository identifier, so it must be unique per project
		// and stable; changing it points to new indices.
		indexCreator.createProjectIndex(RepositoryChangeIndex.class, repositoryIdentifier + "-repositorychanges");
		indexCreator.createProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// The change retriever is created first because it sets changeRetrieverTriggerName.
		createChangeRetrieverTrigger(triggerCreator);
		createContentUpdateTrigger(triggerCreator);
		createIssueCsvTriggers(triggerCreator);
		createRequirementCsvTrigger(triggerCreator);
	}

	private void createIssueCsvTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Issue CSV synchronizers are created only if some report mapping names the ISSUE_CSV
		// format, compared case-insensitively.
		if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.ISSUE_CSV.name()))) {
			TriggerBuilder issueMappingSynchronizer = BugTrackerConnectorDescriptorBase.createIssueMappingSynchronizer(repositoryIdentifier);
			TriggerBuilder pathIssueSynchronizer = BugTrackerConnectorDescriptorBase.createPathIssueSynchronizer();

			issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);

			triggerCreator.createTrigger(issueMappingSynchronizer, repositoryIdentifier);
			triggerCreator.createTrigger(pathIssueSynchronizer, repositoryIdentifier);
		}
	}

	private void createRequirementCsvTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {

		Optional<String> requirementsCsvIdPattern = MelnevoSystemProperties.REQUIREMENTS_CSV_ID_PATTERN.getValue();

		// Requirement synchronizers need both the system property and a REQUIREMENTS_CSV report
		// mapping; without either, nothing is created.
		if (requirementsCsvIdPattern.isPresent() &&
				CollectionUtils.anyMatch(reportMapping.extractSecondList(),
						reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.REQUIREMENTS_CSV.name()))) {
			RequirementsManagementToolConnectorDescriptorBase.appendRequiredSynchronizer(triggerCreator,
					requirementsCsvIdPattern.get(), repositoryIdentifier);
		}
	}

	protected void createChangeRetrieverTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Output-isolated concurrency for the retriever, while the content updater below runs in
		// parallel.
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(),
				ETriggerConcurrency.OUTPUT_ISOLATED);

		setCommonParameters(trigger, triggerCreator);
		setChangeRetrieverParameters(trigger);

		// The returned name is kept so URL-to-trigger mappings can reference this trigger later.
		this.changeRetrieverTriggerName = triggerCreator.createTrigger(trigger, repositoryIdentifier);
	}

	private void createContentUpdateTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(),
				ETriggerConcurrency.PARALLEL);

		setCommonParameters(trigger, triggerCreator);
		setContentUpdaterParameters(trigger, triggerCreator.getConfiguredLanguages());
		setCodeScopeParameters(trigger, triggerCreator.getCodeScopes());
		triggerCreator.createTrigger(trigger, repositoryIdentifier);
	}

	/** Sets parameters common to the change retriever and the content updater. */
	protected void setCommonParameters(TriggerBuilder triggerBuilder,
									   ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		triggerBuilder.setTriggerParameter("internal-project-id", getProjectId().toString());
		triggerBuilder.setTriggerParameter("connection-identifier", repositoryIdentifier);
		triggerBuilder.setTriggerParameter("hidden-element-connector", sourceLibraryConnector);
		triggerBuilder.renameIndex("commit-tree", getCommitTreeName());
		// Report mapping patterns are unioned into the include patterns so report files are read
		// even when they match no code include pattern.
		triggerBuilder.setTriggerParameter("code-include-pattern",
				ITriggerParameter.of(CollectionUtils.unionSet(codeIncludePatterns, reportMapping.extractFirstList())));
		triggerBuilder.setTriggerParameter("code-exclude-pattern", ITriggerParameter.of(codeExcludePatterns));

		setMinimalStartTimestamp(triggerBuilder, triggerCreator);

		// set resolved revision for start and end dates
		setRevisionParameter(START_REVISION_PARAMETER_NAME, "start-revision", startRevision, triggerBuilder, triggerCreator);
		setRevisionParameter(END_REVISION_PARAMETER_NAME, "end-revision", endRevision, triggerBuilder, triggerCreator);

		// An empty include list is replaced by ".*" so every branch is read; this mutates the
		// field, so later calls and validation see ".*" too.
		if (branchIncludePatterns.isEmpty()) {
			branchIncludePatterns.add(".*");
		}
		triggerBuilder.setTriggerParameter("default-branch-name", getDefaultBranchName());
		triggerBuilder.setTriggerParameter("branching", branchingEnabled);
		triggerBuilder.setTriggerParameter("branch-include-pattern", ITriggerParameter.of(branchIncludePatterns));

		/*
		 * Add the branch transformation targets to the branch exclude
		 * patterns in order to exclude the branches that are created by the
		 * transformation from analysis.
		 */
		branchExcludePatterns.addAll(branchTransformation.extractSecondList());
		triggerBuilder.setTriggerParameter("branch-exclude-pattern", ITriggerParameter.of(branchExcludePatterns));

		triggerBuilder.setTriggerParameter("test-code-include-pattern", ITriggerParameter.of(testCodeIncludePatterns));
		triggerBuilder.setTriggerParameter("test-code-exclude-pattern", ITriggerParameter.of(testCodeExcludePatterns));
		triggerBuilder.setTriggerParameter("branch-rename-pattern", ITriggerParameter.of(branchTransformation));

		triggerBuilder.setTriggerParameter("polling-interval", pollingIntervalSeconds);
		triggerBuilder.renameIndex("single-repositorychanges", RepositoryChangeIndex.getIndexName(repositoryIdentifier));
	}

	/**
	 * If the project configuration has a branching configuration with a minimal start timestamp, this sets the
	 * minimal start timestamp as a trigger parameter.
	 */
	private static void setMinimalStartTimestamp(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator) {
		ProjectConfiguration projectConfiguration = triggerCreator.getNewProjectConfiguration();
		// Without a branching configuration no minimal start timestamp is set.
		if (projectConfiguration.getBranchingConfiguration() == null) {
			return;
		}
		projectConfiguration.getBranchingConfiguration().getMinimalStartTimestamp()
				.ifPresent(
						minimalStartTimestamp -> triggerBuilder.setTriggerParameter("minimal-start-timestamp", minimalStartTimestamp));
	}

	/**
	 * Sets the given revision parameter in the trigger, if a revision value can be calculated for it.
	 *
	 * @param descriptorParameterName   the name of the descriptor parameter that should be converted
	 * @param triggerParameterName      the name of the trigger parameter to set
	 * @param value                     the value that was set by the user in the description
	 * @param triggerBuilder            the builder to create/update triggers with
	 * @param triggerCreator            the creator used to access the current configuration
	 * @throws ProjectConfigurationException if the revision value cannot be calculated
	 */
	protected void setRevisionParameter(String descriptorParameterName, String triggerParameterName, String value,
										TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		Optional<String> revision = new RevisionParameterProcessor(triggerBuilder, triggerCreator,
				repositoryIdentifier).calculateRevisionValue(descriptorParameterName, triggerParameterName, value);
		// The parameter is left unset when no revision value results, e.g. for an empty start
		// revision.
		revision.ifPresent(revisionValue -> triggerBuilder.setTriggerParameter(triggerParameterName, revisionValue));
	}

	/**
	 * Register the code scope paths and contents as parameters to the update trigger.
	 */
	private static void setCodeScopeParameters(TriggerBuilder trigger, List<CodeScope> codeScopes) {
		// Linked maps keep the code scopes in the order given.
		LinkedHashMap<CodeScopeName, Collection<String>> pathIncludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, Collection<String>> pathExcludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, Collection<String>> contentIncludesPerCodeScope = new LinkedHashMap<>();
		LinkedHashMap<CodeScopeName, Collection<String>> contentExcludesPerCodeScope = new LinkedHashMap<>();
		codeScopes.forEach(scope -> {
			pathIncludesPerCodeScope.put(scope.getName(),
					CollectionUtils.parseMultiValueStringToList(scope.getPathIncludes(), true));
			pathExcludesPerCodeScope.put(scope.getName(),
					CollectionUtils.parseMultiValueStringToList(scope.getPathExcludes(), true));
			contentIncludesPerCodeScope.put(scope.getName(),
					CollectionUtils.parseMultiValueStringToList(scope.getContentIncludes(), true));
			contentExcludesPerCodeScope.put(scope.getName(),
					CollectionUtils.parseMultiValueStringToList(scope.getContentExcludes(), true));
		});
		trigger.setTriggerParameter("code-scope-path-include-patterns", new CodeScopeAware(pathIncludesPerCodeScope));
		trigger.setTriggerParameter("code-scope-path-exclude-patterns", new CodeScopeAware(pathExcludesPerCodeScope));
		trigger.setTriggerParameter("code-scope-content-include-patterns", new CodeScopeAware(contentIncludesPerCodeScope));
		trigger.setTriggerParameter("code-scope-content-exclude-patterns", new CodeScopeAware(contentExcludesPerCodeScope));
	}

	public String getCommitTreeName() {
		return getCommitTreeName(repositoryIdentifier);
	}

	protected static String getCommitTreeName(String repositoryIdentifier) {
		return repositoryIdentifier + "-commit-tree";
	}

	/** @see #defaultBranchName */
	public final String getDefaultBranchName() {
		// Asserts rather than throws a validation error; validate() rejects an empty name first.
		CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY);
		return defaultBranchName;
	}

	/** Returns the default branch name after applying the branch transformation. */
	public String getTransformedDefaultBranchName() {
		// Branch transformations apply to the default branch too, e.g. "master -> main" yields
		// "main".
		return getBranchTransformation().apply(getDefaultBranchName());
	}

	/**
	 * Applies settings to the change retriever trigger.
	 *
	 * @throws ProjectConfigurationException if a required setting is missing or invalid
	 */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The retriever insists on include patterns even though validate() also accepts a report
		// mapping alone.
		checkNotEmpty(codeIncludePatterns, INCLUDED_FILE_NAMES_PARAMETER_NAME);

		trigger.setTriggerParameter("keep-empty-commits", keepEmptyCommits);

		// Only negative values are rejected here; validate() additionally rejects zero.
		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, deltaSize);

		checkNonNegative(pollingIntervalSeconds, POLLING_INTERVAL_PARAMETER_NAME);
		// The polling interval in seconds becomes the scheduling period, e.g. 60 gives one minute.
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD, Duration.ofSeconds(pollingIntervalSeconds));

		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, runToExhaustion);
	}

	/**
	 * Applies common settings to the content-updating parsing trigger.
	 */
	protected void setContentUpdaterParameters(
			TriggerBuilder trigger, Collection<ELanguage> configuredLanguages) {
		trigger.setTriggerParameter("prepended-repository-identifier", prependRepositoryIdentifier);

		PairList<String, String> fullPathTransformation = new PairList<>(
				pathTransformation.size() + pathPrefixTransformation.size());
		// Regex transformations are added before the prefix ones, so they come first in the
		// combined list.
		fullPathTransformation.addAll(pathTransformation);

		// Prefixes are just compiled to regexes. This enables us to use a
		// single stage to transform them to melnevo paths.
		fullPathTransformation
				.addAll(pathPrefixTransformation.mapFirst(prefix -> "^" + Pattern.quote(prefix)));

		trigger.setTriggerParameter("path-transformation", ITriggerParameter.of(fullPathTransformation));
		trigger.setTriggerParameter("author-transformation", ITriggerParameter.of(authorTransformation));
		trigger.setTriggerParameter("text-filter-pattern", ITriggerParameter.of(textFilter));
		trigger.setTriggerParameter("content-exclude-pattern", ITriggerParameter.of(contentExclude));
		trigger.setTriggerParameter("max-file-size", fileSizeExclude);
		// The name is trimmed before use, matching the trimmed check in validate().
		if (!StringUtils.isEmpty(encodingName)) {
			trigger.setTriggerParameter("encoding", encodingName.trim());
		}
		trigger.setTriggerParameter("report-mapping", ITriggerParameter.of(reportMapping));
		trigger.setTriggerParameter("connector-id", repositoryIdentifier);
		trigger.setTriggerParameter("partition-pattern", partitionPattern);
		trigger.setTriggerParameter("language-mapping", ITriggerParameter.of(languageMapping));
		trigger.setTriggerParameter("configured-language", ITriggerParameter.of(StringUtils.toStrings(configuredLanguages)));
	}

	/** Returns the analysis step class used as change retriever. */
	protected abstract Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName();

	/** Returns the analysis step class used as content updater. */
	protected abstract Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName();

	/** Returns the repository identifier as location for errors. */
	protected String getErrorLocation() {
		return repositoryIdentifier;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Mandatory options
		try {
			checkNotEmpty(repositoryIdentifier, REPOSITORY_IDENTIFIER_PARAMETER_NAME);
		} catch (ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}

		// General numbers
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greater than 0");
		}
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("Polling interval must be greater than 0");
		}

		// File patterns
		if (codeIncludePatterns.isEmpty() && reportMapping.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern or report mapping. For example: **.java");
		}

		validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);
		validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);
		validateAntPattern(TEST_CODE_INCLUDE_PARAMETER_NAME, testCodeIncludePatterns);
		validateAntPattern(TEST_CODE_EXCLUDE_PARAMETER_NAME, testCodeExcludePatterns);

		// Encoding
		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		// Branches
		validateDefaultBranchName();
		validateIncludeBranches();
		validateExcludeBranches();

		// Revisions
		validateRevisionOrDate(startRevision, START_REVISION_PARAMETER_NAME);
		validateRevisionOrDate(endRevision, END_REVISION_PARAMETER_NAME);
		// Runs after each value is checked on its own, so only well-formed values are compared.
		validateStartEndDateOrder(startRevision, endRevision);

		validateTextFilters();

		validateFileSizeExclude();

		validateLanguageMapping();
		validateReportMapping();

		ConnectorUtils.validateAndReturnPattern("partition", partitionPattern);

		ConnectorUtils.validateAndReturnPatterns("path transformation (first part)",
				pathTransformation.extractFirstList());

		ConnectorUtils.validateAndReturnPatterns("author transformation (first part)",
				authorTransformation.extractFirstList());

		ConnectorUtils.validateAndReturnPatterns("branch transformation (first part)",
				branchTransformation.extractFirstList());

		// Uses the raw default branch name, which validateDefaultBranchName has already checked as
		// non-empty.
		ConnectorUtils.validateBranchTransformationTargets(branchTransformation, defaultBranchName);
	}

	/**
	 * Validate if list of excluded paths contains the defaultBranch.
	 * If yes, the branch would be excluded even if it is included on the included branch patterns.
	 */
	protected void validateExcludeBranches() throws ConnectorValidationException {
		List<Pattern> excludeBranches =
				ConnectorUtils.validateAndReturnPatterns("branch exclude", branchExcludePatterns);

		// The default branch must never be excluded, whatever the include patterns say.
		if (ConnectorUtils.isBranchMatchedByAnyPattern(defaultBranchName, excludeBranches)) {
			throw new ConnectorValidationException(CONFIGURE_EXCLUDE_BRANCHES_ERROR_MESSAGE_DEFAULT);
		}
	}

	/**
	 * Validate if the provided branch includes patterns are valid.
	 */
	private void validateIncludeBranches() throws ConnectorValidationException {
		ConnectorUtils.validateAndReturnPatterns("branch include", branchIncludePatterns);
	}

	/**
	 * Validate if the default branch name is not empty and has been configured in the descriptor.
	 */
	protected void validateDefaultBranchName() throws ConnectorValidationException {
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY);
		}
	}

	/** Validates the Ant patterns in the provided parameter list. */
	private static void validateAntPattern(String parameterName, List<String> patterns) throws ConnectorValidationException {
		for (String pattern : patterns) {
			try {
				// Only syntax is checked; the converted pattern is discarded.
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(String.format("Problem parsing pattern '%s' in parameter '%s': %s",
						pattern, parameterName, e.getMessage()), e);
			}
		}
	}

	/** Validates the patterns and languages of the language mapping. */
	private void validateLanguageMapping() throws ConnectorValidationException {
		validateAntPattern(LANGUAGE_MAPPING_PARAMETER_NAME + " (first part)", languageMapping.extractFirstList());
		for (String language : languageMapping.extractSecondList()) {
			// Language names match ELanguage constants case-insensitively, e.g. "java" is
			// accepted.
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
				throw new ConnectorValidationException("Unknown language '" + language + "' found in language mapping!");
			}
		}
	}

	private void validateReportMapping() throws ConnectorValidationException {
		validateAntPattern("Report mapping (first part)", reportMapping.extractFirstList());
		for (String format : reportMapping.extractSecondList()) {
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
				throw new ConnectorValidationException(
						"Unknown report format '" + format + "'" + " found in report format mapping!");
			}
		}
	}

	/** Validates that file-size-exclude has the correct number format. */
	private void validateFileSizeExclude() throws ConnectorValidationException {
		// An empty size skips validation.
		if (StringUtils.isEmpty(fileSizeExclude)) {
			return;
		}
		try {
			FileSystemUtils.parseDataSize(fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("File-size exclude is not a valid size.");
		}
	}

	/** Validates that text filters are valid regular expressions. */
	private void validateTextFilters() throws ConnectorValidationException {
		ConnectorUtils.validateAndReturnPatterns("text filter", textFilter);
	}

	/**
	 * Verifies that the specified revision or date is a valid string.
	 *
	 * @param revisionOrDate    the revision or date
	 * @param displayName       the display name of the parameter used in exceptions
	 * @throws ConnectorValidationException if the revision or date is not a valid string
	 */
	protected void validateRevisionOrDate(String revisionOrDate, String displayName)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}
		// The value is accepted if it parses as a date or the subclass accepts it as a revision.
		if (ConnectorUtils.parseDate(revisionOrDate).isEmpty() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/**
	 * Verifies whether a given string is a valid revision number in the VCS tool.
	 *
	 * @param revision the revision number
	 * @return true, if the revision number is a valid revision in the VCS tool, false otherwise
	 */
	protected abstract boolean validateRevision(String revision);

	/**
	 * Checks if the start date or revision and the end date or revision are in order.
	 *
	 * @param startDate the start date or revision
	 * @param endDate the end date or revision
	 * @throws ConnectorValidationException if the end date is not after the start date
	 */
	private static void validateStartEndDateOrder(String startDate, String endDate) throws ConnectorValidationException {
		if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
			return;
		}
		Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
		// The end date extends to the end of its day, so equal start and end dates still pass;
		// e.g. start and end both a given day yields start at midnight before end at 23:59.
		Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);
		// Only two dates are compared; if either side is a revision, order is not checked.
		if (start.isPresent() && end.isPresent() && !start.get().isBefore(end.get())) {
			throw new ConnectorValidationException("The start date is not before the end date");
		}
	}

	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// Throws if the subclass cannot build the repository URI.
		storeUrlToTriggerMapping(projectStorageSystem, getRepositoryUri().toString());
	}

	/**
	 * Add a URL to the mapping of repository to trigger
	 *
	 * @param projectStorageSystem the index containing the mapping
	 * @param repositoryUrl the url to store
	 * @throws StorageException if mapping cannot be saved
	 */
	protected void storeUrlToTriggerMapping(ProjectStorageSystem projectStorageSystem, String repositoryUrl)
			throws StorageException {

		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		// Empty URLs are skipped, and no mapping is written.
		if (!StringUtils.isEmpty(repositoryUrl)) {
			// The trigger name may be unset if triggers were not created on this instance, so it
			// is derived from the identifier and retriever step name.
			setChangeRetrieverNameIfEmpty();
			mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
		}
	}

	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem,
			String url) throws StorageException, ConnectorValidationException {

		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		// Removal derives the trigger name the same way as insertion, so both address the same
		// mapping.
		if (!StringUtils.isEmpty(url)) {
			setChangeRetrieverNameIfEmpty();
			mappingIndex.removeMapping(url, changeRetrieverTriggerName);
		}
	}

	private void setChangeRetrieverNameIfEmpty() {
		if (StringUtils.isEmpty(changeRetrieverTriggerName)) {
			// Built the same way the trigger creator names the retriever, from identifier and step
			// class.
			changeRetrieverTriggerName = TriggerBuilder.buildTriggerName(repositoryIdentifier,
					TriggerBuilder.getSimpleTriggerName(getChangeRetrieverBlockName()));
		}
	}

	private static RepositoryToTriggerMappingIndex getIndexFromProjectStorageSystem(
			ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return (RepositoryToTriggerMappingIndex) projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
	}

	/** @see #branchingEnabled */
	public final boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/** @see #branchingEnabled */
	protected boolean branchingEnabledDefaultValue() {
		return false;
	}

	/** @see #partitionPattern */
	protected String partitionPatternDefaultValue() {
		return "";
	}

	/**
	 * @see #reportMapping
	 */
	protected PairList<String, String> reportMappingDefaultValue() {
		return new PairList<>();
	}

	/** Returns the {@link URI} of this connector. */
	protected abstract URI getRepositoryUri() throws StorageException, ConnectorValidationException;

	/** Gets the {@link #connectorEnum}. */
	public ERepositoryConnector getRepositoryType() {
		// The constructor passes an ERepositoryConnector, so this cast holds for the enum set
		// there.
		return (ERepositoryConnector) connectorEnum;
	}

	/** Returns a {@link StringTransformation} for the configured branch transformation. */
	public final StringTransformation getBranchTransformation() {
		// Patterns are compiled on each call; an invalid pattern throws here if validate() was not
		// run.
		return new StringTransformation(this.branchTransformation.mapFirst(Pattern::compile));
	}

	/** Get {@link #repositoryIdentifier}. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Get {@link #startRevision}. */
	public String getStartRevision() {
		return this.startRevision;
	}

	/** Get {@link #endRevision}. */
	public String getEndRevision() {
		return this.endRevision;
	}

	/** Set the repository identifier for testing purposes. */
	@TestOnly
	public void setRepositoryIdentifier(String repositoryIdentifier) {
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Set {@link #startRevision} for testing purposes. */
	@TestOnly
	public void setStartRevisionForTesting(String startRevision) {
		this.startRevision = startRevision;
	}

	/** Set {@link #endRevision} for testing purposes. */
	@TestOnly
	public void setEndRevisionForTesting(String endRevision) {
		this.endRevision = endRevision;
	}

	/** Set the default branch name for testing purposes. */
	@TestOnly
	public void setDefaultBranchNameForTesting(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** Register a branch transformation for testing purposes. */
	@TestOnly
	public void addBranchTransformationForTesting(String sourceBranch, String targetBranch) {
		this.branchTransformation.add(sourceBranch, targetBranch);
	}

	/**
	 * Checks whether the branch name preselected in the UI can be analyzed by this connector, taking the branch
	 * transformation into account.
	 *
	 * @param preselectedUIBranchName the branch name that was preselected in the UI
	 * @return false if the branch name is the source of a branch transformation, true if it corresponds to the
	 *         default branch, otherwise the result of
	 *         {@link #hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String)}
	 */
	public boolean hasPreselectedUIBranch(String preselectedUIBranchName) throws ConnectorValidationException {
		// A transformation source no longer exists under its old name, so it cannot be
		// preselected.
		if (transformsBranch(preselectedUIBranchName)) {
			// The branch is renamed by a transformation, so it does not exist under this name after the transformation.
			return false;
		}

		String preselectedUIBranchNameBeforeTransformation = getPreselectedUIBranchNameBeforeBranchTransformation(preselectedUIBranchName);

		// Compared against the untransformed default branch name.
		if (preselectedUIBranchNameBeforeTransformation.equals(defaultBranchName)) {
			// The default branch is always analyzed.
			return true;
		}

		return hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(preselectedUIBranchNameBeforeTransformation);
	}

	/** Return true if the given branch name is the source of some branch transformation. */
	private boolean transformsBranch(String branchName) {
		return branchTransformation.stream().anyMatch(pair -> pair.getFirst().equals(branchName));
	}

	/**
	 * Returns the branch name before the branch transformation, i.e. the source of the first transformation whose
	 * target is the given branch name, or the given branch name itself if there is no such transformation.
	 */
	private String getPreselectedUIBranchNameBeforeBranchTransformation(String preselectedUIBranchName) {
		List<Pair<String, String>> onlyRelevantTransformations =
				branchTransformation.stream().filter(pair -> preselectedUIBranchName.equals(pair.getSecond())).toList();
		if (!onlyRelevantTransformations.isEmpty()) {
			return onlyRelevantTransformations.getFirst().getFirst();
		}

		return preselectedUIBranchName;
	}

	/**
	 * Checks whether the given branch name (before branch transformation), which is not the default branch name,
	 * can be analyzed by this connector.
	 *
	 * @return true, if include/exclude patterns allow analysis, false otherwise.
	 */
	protected abstract boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String branchName)
			throws ConnectorValidationException;

	/** Returns the external upload partitions that are expected to be present to assess the security of the project. */
	public Set<String> getPartitionsRequiredForSecurityView() {
		// Returns an unmodifiable copy; duplicates are collapsed.
		return Set.copyOf(partitionsRequiredForSecurityOverview);
	}
}
