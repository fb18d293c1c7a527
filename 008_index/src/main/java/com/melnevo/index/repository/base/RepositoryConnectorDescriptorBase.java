/*
 * Describes one source-code repository connector of a project and turns its options into indices,
 * analysis triggers and a stored URL-to-trigger mapping. The options are fields marked
 * @ConfigExposed. validate checks them, configureIndices creates indices whose names derive from
 * connectorIdentifier, and configureTriggers builds a change retriever, a change persister and a
 * content updater trigger, plus issue and requirement CSV triggers when the report mapping names
 * those formats. setConnectorParameters writes the parameters shared by the three main triggers
 * and adds defaults and branch transformation targets to the branch lists it reads. Subclasses
 * supply the step classes, the repository URI, revision checks and the lookup for branches other
 * than the default one.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ICommitTreeConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.configuration.model.option.EPatternType;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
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
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Identifies a repository connector in a project with its name and includes all necessary configuration options.
 * There may be multiple of this for a project.
 */
@SuppressWarnings("jol:0")
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICommitTreeConnectorDescriptor {

	/**
	 * Option name under which glob-to-language pairs are configured; validateLanguageMapping also
	 * uses it as the prefix of its error location.
	 */
	public static final String LANGUAGE_MAPPING_PARAMETER_NAME = "Language mapping";

	/**
	 * Option name of the start revision; passed to setRevisionParameter and validateRevisionOrDate
	 * so that errors name the option the user sees.
	 */
	public static final String START_REVISION_PARAMETER_NAME = "Start revision";

	public static final String END_REVISION_PARAMETER_NAME = "End revision";

	/**
	 * Option name of the glob-to-report-format mapping whose globs are also added to the code
	 * include patterns.
	 */
	public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";

	/**
	 * Unique identifier of the repository connector in a project.
	 */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Connector Identifier";

	/**
	 * Option name of the default branch, which must be non-empty and must not be hit by any
	 * exclude pattern.
	 */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";

	public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";

	/**
	 * Option name of the switch that adds the fixed agent instruction file globs from
	 * getAgentInstructionPatterns.
	 */
	public static final String INCLUDE_AGENT_INSTRUCTION_FILES = "Include agent instruction files";

	public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";
	public static final String PARTITION_PATTERN_PARAMETER_NAME = "Partition Pattern";
	public static final String SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME = "Source library connector";
	public static final String PATH_TRANSFORMATION_PARAMETER_NAME = "Path transformation";

	/**
	 * The only constant here that is private, because it is only used to label author
	 * transformation regex errors inside this class.
	 */
	private static final String AUTHOR_TRANSFORMATION_PARAMETER_NAME = "Author transformation";
	/**
	 * Protected so that subclasses can refer to the encoding option by the same name.
	 */
	protected static final String ENCODING_PARAMETER_NAME = "Encoding";

	public static final String TEXT_FILTER_PARAMETER_NAME = "Text filter";
	public static final String BRANCH_TRANSFORMATION_PARAMETER_NAME = "Branch transformation";

	public static final String CONTENT_EXCLUDE_PARAMETER_NAME = "Content exclude";

	/**
	 * Shared by getDefaultBranchName, which asserts on it, and validateDefaultBranchName, which
	 * throws it as a validation error.
	 */
	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY = "The default branch name must not be empty.";

	/**
	 * Option name for the partitions list that getPartitionsRequiredForSecurityView returns as a
	 * set.
	 */
	public static final String PARTITION_REQUIRED_FOR_SECURITY_VIEW_NAME = "Partitions Required for Security View";

	/**
	 * Regular expression to match issue IDs for issue mapping created from issue CSV reports. Only used if the project
	 * has a report pattern mapping for issue CSVs.
	 *
	 * @see EReportFormat#ISSUE_CSV
	 */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING =
			System.getProperty("com.melnevo.issue-csv.pattern", "(\\d+)");

	/**
	 * Option name for the branch include regexes; the branching option lists it as a dependent
	 * option.
	 */
	public static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";

	public static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";

	/**
	 * Error message for the default branch validation on wrong configuration.
	 */
	public static final String CONFIGURE_EXCLUDE_BRANCHES_ERROR_MESSAGE_DEFAULT =
			"The default branch name must not be excluded using the 'Excluded branches' option.";

	/**
	 * Option name for the test-code include patterns; it is embedded in the exclude option's
	 * description and used in validation messages.
	 */
	public static final String TEST_CODE_INCLUDE_PARAMETER_NAME = "Test-code path pattern";
	public static final String TEST_CODE_EXCLUDE_PARAMETER_NAME = "Test-code path exclude pattern";
	/**
	 * Option name for the switch that decides whether test-code patterns are checked as glob
	 * patterns or as regular expressions.
	 */
	public static final String TEST_CODE_PATTERN_TYPE_PARAMETER_NAME = "Test-code pattern type";
	/**
	 * Parameter name for specifying whether a branch analysis should be executed. The parameter is transformed into the
	 * trigger parameter 'branching'.
	 */
	public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";
	/**
	 * Option name of the size limit string that validateFileSizeExclude parses and the content
	 * updater receives as max-file-size.
	 */
	private static final String FILE_SIZE_EXCLUDE_PARAMETER_NAME = "File-size exclude";

	/**
	 * Option name of the polling delay; both trigger setup and validate require it to be strictly
	 * positive.
	 */
	public static final String POLLING_INTERVAL_PARAMETER_NAME = "Polling interval";

	/**
	 * Used as the identifier when none is configured, so a single-connector project gets index and
	 * trigger names built from this value.
	 */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "repository1";

	/**
	 * Controls whether we should prepend the connector identifier to the created file paths. If there is only one
	 * repository connector in the project, the path will not be prepended, as the repository name is clear. With
	 * multiple repositories, we must prepend the name to distinguish them.
	 */
	public static final String PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Prepend Connector Identifier";

	/**
	 * Allows you to specify prefix transformations that are applied to the paths from Git/SVN. So a path that matches
	 * one of these prefixes has the prefix replaced.
	 */
	public static final String PATH_PREFIX_TRANSFORMATION_PARAMETER_NAME = "Path prefix transformation";

	/**
	 * Used as the key for per-connector index names, as the owner argument when creating every
	 * trigger, as the connection and connector-id parameters and as the error location. Two
	 * connectors of one project with the same value would share those index names.
	 */
	@ConfigExposed(
			name = CONNECTOR_IDENTIFIER_PARAMETER_NAME,
			required = true,
			orderingHint = 10,
			description = "A unique identifier used to distinguish different connectors " +
					"in the same project. This is also shown in the UI and should have a meaningful value."
	)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * Set by the constructor from the subclass default and overridable by configuration.
	 * getDefaultBranchName asserts it is non-empty, validate rejects an empty value, and
	 * validateExcludeBranches rejects it if any exclude regex matches it.
	 */
	@ConfigExposed(
			name = DEFAULT_BRANCH_NAME_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			required = true,
			description = "The name of the default branch. This branch is used as the default in the Web UI and as the " +
					"target for external uploads, if no other branch is chosen/specified. " +
					"This setting needs to be identical over all repository connectors configured for this project." +
					" Must not be empty, but can be set to any value if branching is disabled.")
	protected String defaultBranchName;

	/**
	 * ANT makes validateTestCodePatterns check both test-code lists as glob patterns; any other
	 * value makes it compile them as regular expressions.
	 */
	@ConfigExposed(
			name = TEST_CODE_PATTERN_TYPE_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Controls how test-code path patterns are interpreted. They are either specified as " +
					"Glob-style patterns with wildcards (*, **, ?) and case-insensitive matching, or specified as " +
					"regular expressions."
	)
	public EPatternType testCodePatternType = EPatternType.ANT;

	/**
	 * Passed unchanged to every trigger as test-code-include-pattern; the exclude list below is
	 * passed alongside as test-code-exclude-pattern.
	 */
	@ConfigExposed(
			name = TEST_CODE_INCLUDE_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			multilineText = true,
			description = "Patterns describing the file paths to be considered test code. " +
					"The pattern type is controlled by `Test-code pattern type`. " +
					"Files that match one of the given patterns are considered to be test code unless also matched " +
					"by a pattern in `" + TEST_CODE_EXCLUDE_PARAMETER_NAME + "`. " +
					"Patterns can be separated by comma or newline.\n" +
					"Lines starting with '##' are ignored.\n" +
					"\n" +
					"Files matched as test code will be excluded from test gap treemaps. " +
					"In addition, these files will not have a line coverage metric calculated and " +
					"are not considered for the \"Test Coverage\" feature in the Merge Request details view, if " +
					"the option 'Exclude Test Code' under the Test Coverage group is enabled " +
					"in the corresponding analysis profile."
	)
	public final List<String> testCodeIncludePatterns = new ArrayList<>();

	@ConfigExposed(
			name = TEST_CODE_EXCLUDE_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			multilineText = true,
			description = "Patterns describing the file paths that should be excluded from " +
					"the test-code files matched by option `" + TEST_CODE_INCLUDE_PARAMETER_NAME + "`. " +
					"The pattern type is controlled by `Test-code pattern type`. " +
					"Files that match one of the given patterns will not be considered test code. " +
					"Patterns can be separated by comma or newline.\n" +
					"Lines starting with '##' are ignored."
	)
	public final List<String> testCodeExcludePatterns = new ArrayList<>();

	/**
	 * Resolved in setContentUpdaterParameters: the AUTOMATIC value is evaluated against whether
	 * the project has two or more repository connectors that are not artifact stores.
	 */
	@ConfigExposed(
			name = PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Whether to include the connector identifier as a prefix for the created file paths. " +
					"Leaving this on 'Automatic' will prepend the connector identifier only when the project has more " +
					"than one repository connector (excluding artifact store connectors like S3 and Artifactory)."
	)
	public AutoToggleOption prependConnectorIdentifier = AutoToggleOption.AUTOMATIC;

	/**
	 * setConnectorParameters requires this list to be non-empty and sends the trigger the union of
	 * these globs, the report mapping globs and the agent instruction globs, with duplicates
	 * removed by the set.
	 */
	@ConfigExposed(
			name = INCLUDED_FILE_NAMES_PARAMETER_NAME,
			required = true,
			description =
					"Glob patterns describing the files to be read from the repository. Files will be matched " +
							"case-insensitively. Patterns can be inserted in two ways:\n" +
							"1. Multiple lines where each pattern is inserted in a new line, e.g.:\n" +
							"    **.java\n" +
							"    **/*.js\n" +
							"2. Single line with patterns separated by a comma, e.g. **.java, **/*.js\n" +
							"Lines starting with '##' are ignored.",
			multilineText = true
	)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	/**
	 * When true, getAgentInstructionPatterns yields four fixed globs that are unioned into the
	 * include patterns; when false it yields an empty set.
	 */
	@ConfigExposed(
			name = INCLUDE_AGENT_INSTRUCTION_FILES,
			description =
					"Enable the inclusion of agent instruction files, such as CLAUDE.md, AGENTS.md, etc. " +
							"from the repository. To exclude some files, while keeping this option, add the names of " +
							"the files to the 'Excluded file names'"
	)
	public boolean includeAgentInstructions = true;

	/**
	 * Passed unchanged as code-exclude-pattern; validate checks each entry parses as a glob
	 * pattern.
	 */
	@ConfigExposed(
			name = EXCLUDED_FILE_NAMES_PARAMETER_NAME,
			description =
					"Glob patterns describing the files to be excluded from the repository. Files will be matched " +
							"case-insensitively. Patterns can be inserted in two ways:\n" +
							"1. Multiple lines where each pattern is inserted in a new line, e.g.:\n" +
							"    **/*test/*\n" +
							"    **/*Test*\n" +
							"2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*\n" +
							"Lines starting with '##' are ignored.",
			multilineText = true
	)
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/**
	 * Initialised through an overridable hook that runs during base-class construction, before
	 * subclass field initialisers, so an override must not read subclass instance fields.
	 */
	@ConfigExposed(
			name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "Whether not only the main line but also branches should be analyzed.",
			dependentOptions = {INCLUDED_BRANCHES_PARAMETER_NAME, EXCLUDED_BRANCHES_PARAMETER_NAME}
	)
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/**
	 * Starts with the match-all regex ".*". If configuration empties it, setConnectorParameters
	 * puts ".*" back into this field before passing it on.
	 */
	@ConfigExposed(
			name = INCLUDED_BRANCHES_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			multilineText = true,
			description = "Regex patterns describing the branches to be read from the repository. Patterns can be separated by comma or newline. Leave empty to include all branches.\n" +
					"Lines starting with '##' are ignored."
	)
	public final List<String> branchIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/**
	 * setConnectorParameters appends every branch transformation target to this field, so the
	 * stored list ends up larger than the configured one once triggers are configured.
	 */
	@ConfigExposed(
			name = EXCLUDED_BRANCHES_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			multilineText = true,
			description = "Regex patterns describing the branches to be excluded from the repository. " +
					"Patterns can be separated by comma or newline\n" +
					"Lines starting with '##' are ignored."
	)
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/**
	 * An empty string means no start revision; otherwise it must parse as a date or be accepted by
	 * the subclass's validateRevision.
	 */
	@ConfigExposed(
			name = START_REVISION_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "The first date or revision to be read. The preselected 'branching configuration' will use the earliest value from the branch configuration."
	)
	protected String startRevision = "";

	/**
	 * Starts as null rather than empty; validateRevisionOrDate and validateStartEndDateOrder both
	 * skip it while StringUtils.isEmpty reports it as empty.
	 */
	@ConfigExposed(
			name = END_REVISION_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "The last date or revision to be read. The preselected 'latest revision' will read the history up to the latest revision."
	)
	protected String endRevision = null;

	/**
	 * Each entry is compiled as a Java regex in validateRegularExpressions and handed to the
	 * content updater as text-filter-pattern.
	 */
	@ConfigExposed(
			name = TEXT_FILTER_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			multilineText = true,
			description = "A list of regular expressions describing what parts of a file should be excluded from analysis, e.g. generated code. The syntax conforms to Java regular expressions. Multiple patterns can be separated by line break or comma.\n" +
					"Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. \n" +
					"Lines starting with '##' are ignored."
	)
	protected final List<String> textFilter = new ArrayList<>();

	/**
	 * Pairs of glob pattern and language name; validateLanguageMapping requires every glob to
	 * parse and every name to match an ELanguage constant ignoring case.
	 */
	@ConfigExposed(
			name = LANGUAGE_MAPPING_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Mapping from glob pattern to language used to override default language mapping. Example: **.jav " +
					"-> JAVA, **/code/*.sql -> PLSQL"
	)
	private final PairList<String, String> languageMapping = new PairList<>();

	/**
	 * Initialised through an overridable hook during construction. The globs (first column) are
	 * added to the include patterns, and the formats (second column) decide whether the issue and
	 * requirement CSV triggers are created.
	 */
	@ConfigExposed(
			name = ANALYSIS_REPORT_MAPPING_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Mapping from glob pattern to report format to be imported. Example: **/junit.xml -> JUNIT," +
					" **/jacoco.xml -> JACOCO"
	)
	protected PairList<String, String> reportMapping = reportMappingDefaultValue();

	/**
	 * Compiled once in validateRegularExpressions and passed verbatim to the content updater as
	 * partition-pattern; the default comes from an overridable hook.
	 */
	@ConfigExposed(
			name = PARTITION_PATTERN_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "A regular expression to extract the partition from the path of the artifacts. The first non-null group is used as partition " +
					"e.g.  use sub-folders of coverage as partition \"coverage/([^/]+)/\""
	)
	public String partitionPattern = partitionPatternDefaultValue();

	/**
	 * Compiled as regexes in validation and passed to the content updater as
	 * content-exclude-pattern.
	 */
	@ConfigExposed(
			name = CONTENT_EXCLUDE_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			multilineText = true,
			description = "A comma-separated list of filters that removes the complete content of a file (i.e., " +
					"content is shown in grey and not analyzed) based on a regular expression matched against the " +
					"file's content. The syntax conforms to Java regular expressions." +
					"The provided regex must match a substring of the file's content," +
					" i.e. 'generated' (without quotes) will exclude all files containing the substring 'generated'. \n" +
					"Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. \n" +
					"Lines starting with '##' are ignored."
	)
	protected final List<String> contentExclude = new ArrayList<>();

	/**
	 * Kept as text with a unit, for example "1MB"; validation only checks it parses, and the
	 * content updater receives the raw string as max-file-size.
	 */
	@ConfigExposed(
			name = FILE_SIZE_EXCLUDE_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "A file size limit (i.e., contents of larger files are shown in grey and not analyzed)." +
					" The file size is given in bytes with units (B, KB, KiB, ...). The default limit is 1MB " +
					"which corresponds to about 20-30 kLOC."
	)
	private String fileSizeExclude = "1MB";

	/**
	 * Becomes the period of the change retriever's scheduling; a zero or negative duration is
	 * rejected both in validate and when the retriever trigger is built.
	 */
	@ConfigExposed(
			name = POLLING_INTERVAL_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "Delay used for polling the repository.",
			changeRequiresReAnalysis = false
	)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration pollingInterval = RepositoryConnectorBaseParameterStep.DEFAULT_POLLING_INTERVAL;

	/**
	 * If this is set, the repository connector won't actually do analysis work, but will only add the files to the
	 * hidden element hierarchy, from where it can be used by other connectors.
	 */
	@ConfigExposed(
			name = SOURCE_LIBRARY_CONNECTOR_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "If this is true, the contained files will only be used for source library " +
					"lookup, but not for analysis. Library files will also not be visible in Melnevo. " +
					"For example, this can be used for third-party C/C++ header files that are required for " +
					"compilation."
	)
	public boolean sourceLibraryConnector = false;

	/** Whether to read all commits from the repository, then exit */
	@ConfigExposed(
			name = "Run to exhaustion",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "If this is true, the repository will not be polled after the current head is reached."
	)
	public boolean runToExhaustion = false;

	/** Whether to store empty commits. */
	@ConfigExposed(
			name = "Preserve empty commits",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description =
					"If this is true, Melnevo also reads and processes commits without relevant changes. " +
							"This can be useful for showing these in the activity stream as well or for " +
							"post-processing empty commits (e.g. for Gerrit voting). Disabling this can " +
							"improve performance. Please note that all fork commits will be preserved in any case, "
							+
							"even if they are empty and this option is not set."
	)
	public boolean keepEmptyCommits = true;

	/** The maximum size of the deltas produced by this connector. */
	@ConfigExposed(
			name = "Delta size",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).",
			changeRequiresReAnalysis = false
	)
	public int deltaSize = 500;

	/** Changes paths that start with specified string to another path. */
	@ConfigExposed(
			name = PATH_PREFIX_TRANSFORMATION_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Prefix transformations that are applied to the paths from the repository. So " +
					"a path that matches a given prefix has this prefix replaced by the matched value. " +
					"Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'"
	)
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** Regular expressions that are applied to all file and directory names. */
	@ConfigExposed(
			name = PATH_TRANSFORMATION_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Regex transformations that are applied to the paths from the repository. Example: " +
					"'/trunk/ -> /'"
	)
	private final PairList<String, String> pathTransformations = new PairList<>();

	/** The encoding of file contents */
	@ConfigExposed(
			name = ENCODING_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. Leave this empty to use the platform's default encoding."
	)
	public String encodingName = "";

	/** Changes an author name by applying a regular expression. */
	@ConfigExposed(
			name = AUTHOR_TRANSFORMATION_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Regex transformations that are applied to the authors of the repository. \n" +
					"\n" +
					"Example: 'Bob -> Robert'")
	private final PairList<String, String> authorTransformations = new PairList<>();

	/**
	 * Pairs of regex and replacement branch name. The regexes are compiled in validation and by
	 * getBranchTransformation, and the targets are added to the exclude list and checked by
	 * ConnectorUtils against the default branch.
	 */
	@ConfigExposed(
			name = BRANCH_TRANSFORMATION_PARAMETER_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Defines rules to transform branch names using the 'regex -> replacement' format.\n" +
					"\n" +
					"Example: '^master$ -> main'\n" +
					"\n" +
					"To match the full branch name, you must use '^' and '$' anchors.\n" +
					"Branch names are transformed after applying the include/exclude filtering step.\n" +
					"The transformation target branches are automatically added to the excluded branches to avoid duplicate analysis.\n"
	)
	private final PairList<String, String> branchTransformations = new PairList<>();

	/**
	 * Returned as a set by getPartitionsRequiredForSecurityView; no trigger parameter is derived
	 * from it here.
	 */
	@ConfigExposed(
			name = PARTITION_REQUIRED_FOR_SECURITY_VIEW_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "List of external upload partitions that are expected to be present to assess the security of the project.",
			changeRequiresReAnalysis = false
	)
	public final List<String> partitionsRequiredForSecurityOverview = new ArrayList<>();

	/**
	 * Null until createChangeRetrieverTrigger stores the name returned by the trigger creator, or
	 * until setChangeRetrieverNameIfEmpty fills in a fallback built from the identifier.
	 */
	protected String changeRetrieverTriggerName;

	/**
	 * Registers the connector under its repository type and the source-code repository category;
	 * getRepositoryType later casts the stored enum back to the type passed here.
	 */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector repositoryConnectorType, String defaultBranchName) {
		super(repositoryConnectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * Lets callers look up the identifier option by name without referring to the constant
	 * directly.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void configureIndices(IIndexCreator indexCreator) {
		// Base indices come first; the original-path index is created without a connector-specific
		// name, while the next three are named after connectorIdentifier so that each repository
		// connector gets its own.
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(RepositoryOriginalPathIndex.class);
		indexCreator.createProjectIndex(RepositoryChangeIndex.class,
				RepositoryChangeIndex.getIndexName(connectorIdentifier));
		// The same name is later returned by getCommitTreeName and resolved into the commit-tree
		// placeholder of every trigger, so both must derive from the identifier in the same way.
		indexCreator.createProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(connectorIdentifier));
		indexCreator.createProjectIndex(BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(connectorIdentifier));
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// The retriever is created first because it records changeRetrieverTriggerName, which
		// storing and deleting the URL mapping rely on.
		createChangeRetrieverTrigger(triggerCreator);
		createChangePersisterTrigger(triggerCreator);
		createContentUpdateTrigger(triggerCreator);

		// These two calls only add triggers when the report mapping names the matching CSV format;
		// otherwise they do nothing.
		createIssueCsvTriggers(triggerCreator);
		createRequirementCsvTrigger(triggerCreator);
	}

	private void createIssueCsvTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Matches format names ignoring case, so "issue_csv" in the mapping also triggers this.
		if (CollectionUtils.anyMatch(reportMapping.getSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.ISSUE_CSV.name()))) {
			TriggerBuilder issueMappingSynchronizer = BugTrackerConnectorDescriptorBase.createIssueMappingSynchronizer(
					connectorIdentifier);
			TriggerBuilder pathIssueSynchronizer = BugTrackerConnectorDescriptorBase.createPathIssueSynchronizer();
			// The commit-message pattern is read from a system property once when the class loads;
			// its default "(\\d+)" captures a run of digits.
			issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
			// Both synchronizers are registered under this connector's identifier, so each
			// repository connector with an issue CSV mapping gets its own pair.
			triggerCreator.createTrigger(issueMappingSynchronizer, connectorIdentifier);
			triggerCreator.createTrigger(pathIssueSynchronizer, connectorIdentifier);
		}
	}

	private void createRequirementCsvTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The requirement trigger needs both a configured ID pattern and a REQUIREMENTS_CSV entry
		// in the report mapping; either alone adds nothing.
		Optional<String> requirementsCsvIdPattern =
				MelnevoSystemProperties.REQUIREMENTS_CSV_ID_PATTERN.getValue();
		if (requirementsCsvIdPattern.isPresent() && CollectionUtils.anyMatch(reportMapping.getSecondList(),
				reportFormat -> reportFormat.equalsIgnoreCase(EReportFormat.REQUIREMENTS_CSV.name()))) {
			RequirementsManagementToolConnectorDescriptorBase.appendRequiredSynchronizer(triggerCreator,
					requirementsCsvIdPattern.get(), connectorIdentifier);
		}
	}

	/**
	 * Creates the ChangeRetrieverTrigger. May be overridden in subclasses.
	 */
	protected void createChangeRetrieverTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// OUTPUT_ISOLATED concurrency is used for the retriever and the persister, whereas the
		// content updater below runs as PARALLEL.
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverTriggerName(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		setConnectorParameters(trigger, triggerCreator);
		setChangeRetrieverParameters(trigger);
		// The returned name is kept so that the repository URL can later be mapped to this exact
		// trigger.
		this.changeRetrieverTriggerName = triggerCreator.createTrigger(trigger, connectorIdentifier);
	}

	/**
	 * Creates the ChangePersisterTrigger.
	 */
	private void createChangePersisterTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder trigger =
				new TriggerBuilder(getChangePersisterTriggerName(), ETriggerConcurrency.OUTPUT_ISOLATED);
		// Shared connector parameters go first, so the persister-specific call can add its own
		// parameters and scheduling to the same builder.
		setConnectorParameters(trigger, triggerCreator);
		setChangePersisterParameters(trigger);
		triggerCreator.createTrigger(trigger, connectorIdentifier);
	}

	/**
	 * Creates the content updater trigger.
	 */
	private void createContentUpdateTrigger(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterTriggerName(), ETriggerConcurrency.PARALLEL);
		setConnectorParameters(trigger, triggerCreator);
		setContentUpdaterParameters(trigger, triggerCreator);
		// Only the content updater receives the code scope patterns; the retriever and persister
		// triggers are built without them.
		setCodeScopeParameters(trigger, triggerCreator.getCodeScopes());
		triggerCreator.createTrigger(trigger, connectorIdentifier);
	}

	/**
	 * Sets the parameters that must be set for all trigger types in a SCM analysis.
	 */
	protected void setConnectorParameters(TriggerBuilder triggerBuilder,
										  ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Every trigger of the connector receives the project ID, identifier and source-library
		// flag so that the steps can find their project and connector.
		triggerBuilder.setTriggerParameter("internal-project-id", getProjectId().toString());
		triggerBuilder.setTriggerParameter("connection-identifier", connectorIdentifier);
		triggerBuilder.setTriggerParameter("hidden-element-connector", sourceLibraryConnector);
		// Replaces the commit-tree placeholder in the trigger's index names with this connector's
		// commit tree index name.
		triggerBuilder.resolveIndexNamePlaceholder("commit-tree-placeholder", getCommitTreeName());

		// Throws ProjectConfigurationException when no include glob is configured, which stops all
		// three main triggers from being built.
		checkNotEmpty(codeIncludePatterns, INCLUDED_FILE_NAMES_PARAMETER_NAME);
		triggerBuilder.setTriggerParameter("code-include-pattern", ITriggerParameter.of(
				CollectionUtils.unionSet(codeIncludePatterns, reportMapping.getFirstList(),
						getAgentInstructionPatterns())));

		triggerBuilder.setTriggerParameter("code-exclude-pattern", ITriggerParameter.of(codeExcludePatterns));

		// The minimal timestamp is set before the revisions, and both come from the new project
		// configuration held by the trigger creator.
		setMinimalStartTimestamp(triggerBuilder, triggerCreator);
		setRevisionParameter(START_REVISION_PARAMETER_NAME, "start-revision", startRevision, triggerBuilder,
				triggerCreator);
		setRevisionParameter(END_REVISION_PARAMETER_NAME, "end-revision", endRevision, triggerBuilder,
				triggerCreator);

		// Restores the match-all default in the field itself, so an emptied list is stored back as
		// [".*"] and later calls see it too.
		if (branchIncludePatterns.isEmpty()) {
			// Match all branches if no patterns are specified
			branchIncludePatterns.add(".*");
		}
		// getDefaultBranchName asserts the name is non-empty, so an empty default branch fails
		// here during trigger setup.
		triggerBuilder.setTriggerParameter("default-branch-name", getDefaultBranchName());
		triggerBuilder.setTriggerParameter("branching", branchingEnabled);
		triggerBuilder.setTriggerParameter("branch-include-pattern", ITriggerParameter.of(branchIncludePatterns));
		// Adds the rename targets to the exclude list so that, for a rule "^master$ -> main", the
		// branch named "main" in the repository is not read in addition to the renamed one.
		branchExcludePatterns.addAll(branchTransformations.getSecondList());
		triggerBuilder.setTriggerParameter("branch-exclude-pattern", ITriggerParameter.of(branchExcludePatterns));
		triggerBuilder.setTriggerParameter("test-code-include-pattern",
				ITriggerParameter.of(testCodeIncludePatterns));
		triggerBuilder.setTriggerParameter("test-code-exclude-pattern",
				ITriggerParameter.of(testCodeExcludePatterns));
		triggerBuilder.setTriggerParameter("test-code-pattern-type", ITriggerParameter.of(testCodePatternType));
		// The whole regex-to-replacement pair list is passed, so the trigger applies the same
		// rules that getBranchTransformation compiles.
		triggerBuilder.setTriggerParameter("branch-rename-pattern", ITriggerParameter.of(branchTransformations));
		triggerBuilder.setTriggerParameter("polling-interval", pollingInterval);
		// Both placeholders resolve to names built from connectorIdentifier by the same helpers
		// that configureIndices uses, so triggers read and write the indices created for this
		// connector.
		triggerBuilder.resolveIndexNamePlaceholder("repository-changes-placeholder",
				RepositoryChangeIndex.getIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder("branch-pointer-history-placeholder",
				BranchPointerHistoryIndex.getIndexName(connectorIdentifier));
	}

	@VisibleForTesting
	Set<String> getAgentInstructionPatterns() {
		if (!includeAgentInstructions) {
			return Set.of();
		}

		// Four fixed globs that match agent instruction files anywhere in the repository tree.
		return Set.of(
				"**/CLAUDE.md", "**/AGENTS.md", "**/.github/**/copilot-instructions.md",
				"**/.github/instructions/**.instructions.md");
	}

	private static void setMinimalStartTimestamp(TriggerBuilder triggerBuilder,
												 ITriggerCreator triggerCreator) {
		// Without a branching configuration no minimal start timestamp is set; with one, the
		// parameter is only set when that configuration provides a timestamp.
		ProjectConfiguration projectConfiguration = triggerCreator.getNewProjectConfiguration();
		if (projectConfiguration.getBranchingConfiguration() == null) {
			return;
		}
		projectConfiguration.getBranchingConfiguration().getMinimalStartTimestamp()
				.ifPresent(minimalStartTimestamp -> triggerBuilder.setTriggerParameter("minimal-start-timestamp",
						minimalStartTimestamp));
	}

	/**
	 * Calculates the trigger parameter value for the given revision value of a repository connector and sets it on the
	 * trigger, if present.
	 */
	protected void setRevisionParameter(String descriptorParameterName, String triggerParameterName,
										String value, TriggerBuilder triggerBuilder,
										ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// RevisionParameterProcessor turns the raw option value into the trigger value; an empty
		// result leaves the parameter unset on the trigger.
		Optional<String> revision = new RevisionParameterProcessor(triggerBuilder, triggerCreator, connectorIdentifier)
				.calculateRevisionValue(
						descriptorParameterName, triggerParameterName, value);
		revision.ifPresent(revisionValue -> triggerBuilder.setTriggerParameter(triggerParameterName, revisionValue));
	}

	/** Sets the parameters that must be set for repository analysis triggers that deal with code scopes. */
	private static void setCodeScopeParameters(TriggerBuilder trigger, List<CodeScope> codeScopes) {
		// Each parameter collects one pattern kind from every configured code scope via
		// CodeScopeAware.extractFrom, giving four parallel collections.
		trigger.setTriggerParameter("code-scope-path-include-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getPathIncludes));
		trigger.setTriggerParameter("code-scope-path-exclude-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getPathExcludes));
		trigger.setTriggerParameter("code-scope-content-include-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getContentIncludes));
		trigger.setTriggerParameter("code-scope-content-exclude-patterns",
				CodeScopeAware.extractFrom(codeScopes, CodeScope::getContentExcludes));
	}

	/**
	 * Returns the name of the {@link CommitTreeIndex} of this repository. This name can be used to create a {@link CommitTree}.
	 */
	public String getCommitTreeName() {
		// Delegates to the static variant so that other code can compute a commit tree name from
		// an identifier without an instance.
		return getCommitTreeName(connectorIdentifier);
	}

	protected static String getCommitTreeName(String repositoryIdentifier) {
		return CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier);
	}

	public final String getDefaultBranchName() {
		// Guards callers against an empty default branch; validateDefaultBranchName reports the
		// same message as a validation error.
		CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY);
		return defaultBranchName;
	}

	public final boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	public String getTransformedDefaultBranchName() {
		// Runs the default branch name through the configured branch rules, so with "^master$ ->
		// main" and default "master" the result is "main".
		return getBranchTransformation().applyWithoutMatchingEmptyString(getDefaultBranchName());
	}

	/** Sets the parameters that must be set for the repository analysis change persister trigger. */
	protected void setChangePersisterParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// The persister receives the retriever's step class under "change-persister-class", while
		// the retriever receives the persister's class under the same key.
		trigger.setTriggerParameter("keep-empty-commits", keepEmptyCommits);
		trigger.setTriggerParameter("change-persister-class", ITriggerParameter.of(getChangeRetrieverTriggerName()));
		// Only negative sizes fail here; validate additionally rejects zero before trigger setup
		// is reached.
		checkNonNegative(deltaSize, "Delta size");
		trigger.configureScheduling(config -> config.setMaxDeltaSize(deltaSize));
	}

	/** Sets the parameters that must be set for the repository analysis change retriever trigger. */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// A zero or negative interval would give the retriever no usable polling period, so
		// trigger creation fails with a configuration error.
		if (!pollingInterval.isPositive()) {
			throw new ProjectConfigurationException("Polling interval must be positive");
		}

		// The interval becomes the scheduling period; when runToExhaustion is set, the schedule
		// also carries that flag, which ends polling once the current head is reached.
		trigger.configureScheduling(config -> config.setPeriod(pollingInterval)
				.setRunToExhaustion(runToExhaustion));

		trigger.setTriggerParameter("change-persister-class",
				ITriggerParameter.of(getChangePersisterTriggerName()));
	}

	/** Sets the parameters that must be set for the repository analysis content updater trigger. */
	protected void setContentUpdaterParameters(TriggerBuilder trigger, ITriggerCreator triggerCreator) {
		Collection<ELanguage> configuredLanguages = triggerCreator.getConfiguredLanguages();
		// The project configuration's connector list decides the AUTOMATIC case; for example one
		// Git-style connector plus one artifact store counts as one, so no prefix is prepended.
		trigger.setTriggerParameter("prepended-connector-identifier",
				prependConnectorIdentifier.isEnabled(hasMultipleNonArtifactStoreRepositoryConnectors(triggerCreator.getNewProjectConfiguration().getConnectors())));

		// Prefix transformations are turned into regex transformations anchored at the path start
		PairList<String, String> fullPathTransformation = new PairList<>(
				pathTransformations.size() + pathPrefixTransformation.size());
		fullPathTransformation.addAll(pathTransformations);
		// Each prefix is quoted and anchored, so "some_project/trunk" only matches at the start of
		// a path and its characters are taken literally rather than as regex syntax.
		fullPathTransformation
				.addAll(pathPrefixTransformation.mapFirst(prefix -> "^" + Pattern.quote(prefix)));
		trigger.setTriggerParameter("path-transformation", ITriggerParameter.of(fullPathTransformation));

		trigger.setTriggerParameter("author-transformation", ITriggerParameter.of(authorTransformations));
		trigger.setTriggerParameter("text-filter-pattern", ITriggerParameter.of(textFilter));
		trigger.setTriggerParameter("content-exclude-pattern", ITriggerParameter.of(contentExclude));
		trigger.setTriggerParameter("max-file-size", fileSizeExclude);
		// An empty encoding sends no parameter, leaving the trigger to its own default; otherwise
		// the name is trimmed, as it was when validate checked it with Charset.isSupported.
		if (!StringUtils.isEmpty(encodingName)) {
			trigger.setTriggerParameter("encoding", encodingName.trim());
		}
		trigger.setTriggerParameter("report-mapping", ITriggerParameter.of(reportMapping));
		trigger.setTriggerParameter("connector-id", connectorIdentifier);
		trigger.setTriggerParameter("partition-pattern", partitionPattern);
		trigger.setTriggerParameter("language-mapping", ITriggerParameter.of(languageMapping));
		// The languages come from the trigger creator's project, not from this connector's
		// language mapping, which is passed separately above.
		trigger.setTriggerParameter("configured-language", ITriggerParameter.of(configuredLanguages));
	}

	/** Whether the project configuration has more then one repository connector that is not an artifact store, like Artifactory. */
	public static boolean hasMultipleNonArtifactStoreRepositoryConnectors(List<? extends ConnectorConfiguration> connectors) {
		// Counts repository connectors that are not artifact stores, stopping after two; for
		// example three repository connectors with one artifact store give a count of 2 and return
		// true.
		return connectors.stream().filter(ConnectorConfiguration::isRepositoryConnector)
				.filter(connector -> !connector.isArtifactStoreConnector()).limit(2).count() > 1;
	}

	/**
	 * Returns the {@link ChangeRetrieverAnalysisStep} class of the trigger that is used in the repository analysis.
	 */
	protected abstract Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName();

	/**
	 * Returns the {@link ChangePersisterAnalysisStep} class of the trigger that is used in the repository analysis.
	 */
	protected abstract Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName();

	/** Returns the {@link ChangeProcessorAnalysisStep} class of the trigger that is used in the repository analysis. */
	protected abstract Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName();

	/** Returns a user-friendly identifier of this connector, used in validation error messages */
	protected String getErrorLocation() {
		// Subclasses may override to give a more specific location; the base uses the identifier.
		return connectorIdentifier;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Parent checks run first. A failed identifier check is rewrapped so that all failures of
		// validate surface as ConnectorValidationException.
		super.validate();
		try {
			checkNotEmpty(connectorIdentifier, "Connector Identifier");
		} catch (ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
		// Zero is rejected here even though setChangePersisterParameters only checks for negative
		// values.
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greater than 0");
		}
		if (!pollingInterval.isPositive()) {
			throw new ConnectorValidationException("Polling interval must be greater than 0");
		}

		// An empty include list is accepted here when at least one report mapping exists.
		if (codeIncludePatterns.isEmpty() && reportMapping.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern or report mapping. For example: **.java");
		}

		// The name is trimmed before the check, matching how setContentUpdaterParameters passes it
		// to the trigger.
		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		// The order sets which error the user sees first; glob and regex syntax are checked before
		// branch names, revisions and the mappings.
		validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);
		validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);
		validateTestCodePatterns();
		validateRegularExpressions();
		validateDefaultBranchName();
		validateExcludeBranches();
		validateRevisionOrDate(startRevision, START_REVISION_PARAMETER_NAME);
		validateRevisionOrDate(endRevision, END_REVISION_PARAMETER_NAME);
		validateStartEndDateOrder(startRevision, endRevision);
		validateFileSizeExclude();
		validateLanguageMapping();
		validateReportMapping();
		// Checks the branch transformation targets against the default branch name through
		// ConnectorUtils.
		ConnectorUtils.validateBranchTransformationTargets(this.branchTransformations, this.defaultBranchName);
	}

	private void validateTestCodePatterns() throws ConnectorValidationException {
		// Both lists share the single pattern type, so a mix of glob and regex entries cannot be
		// validated in one configuration.
		if (this.testCodePatternType == EPatternType.ANT) {
			validateAntPattern(TEST_CODE_INCLUDE_PARAMETER_NAME, this.testCodeIncludePatterns);
			validateAntPattern(TEST_CODE_EXCLUDE_PARAMETER_NAME, this.testCodeExcludePatterns);
		} else {
			// Used only for the side effect of compiling each entry; the returned patterns are
			// discarded.
			ConnectorUtils.validateAndReturnPatterns(this.testCodeIncludePatterns,
					TEST_CODE_INCLUDE_PARAMETER_NAME);
			ConnectorUtils.validateAndReturnPatterns(this.testCodeExcludePatterns,
					TEST_CODE_EXCLUDE_PARAMETER_NAME);
		}
	}

	private void validateRegularExpressions() throws ConnectorValidationException {
		// Only the regex side of each transformation pair is compiled; the replacement strings are
		// not checked here.
		ConnectorUtils.validateAndReturnPatterns(this.branchIncludePatterns, "branch include");
		ConnectorUtils.validateAndReturnPatterns(this.contentExclude, CONTENT_EXCLUDE_PARAMETER_NAME);
		ConnectorUtils.validateAndReturnPatterns(this.textFilter, TEXT_FILTER_PARAMETER_NAME);
		ConnectorUtils.validateAndReturnPattern(this.partitionPattern, PARTITION_PATTERN_PARAMETER_NAME);
		ConnectorUtils.validateAndReturnPatterns(this.pathTransformations.getFirstList(),
				PATH_TRANSFORMATION_PARAMETER_NAME + " (first part)");
		ConnectorUtils.validateAndReturnPatterns(this.authorTransformations.getFirstList(),
				AUTHOR_TRANSFORMATION_PARAMETER_NAME + " (first part)");
		ConnectorUtils.validateAndReturnPatterns(this.branchTransformations.getFirstList(),
				BRANCH_TRANSFORMATION_PARAMETER_NAME + " (first part)");
	}

	/** Validates that the configuration of the exclude branches is correct. */
	protected void validateExcludeBranches() throws ConnectorValidationException {
		// Compiles the exclude regexes and checks the default branch against them; for example an
		// exclude entry "ma.*" with default branch "main" fails validation.
		List<Pattern> excludeBranches = ConnectorUtils.validateAndReturnPatterns(branchExcludePatterns, "branch exclude");
		if (ConnectorUtils.isBranchMatchedByAnyPattern(defaultBranchName, excludeBranches)) {
			throw new ConnectorValidationException(CONFIGURE_EXCLUDE_BRANCHES_ERROR_MESSAGE_DEFAULT);
		}
	}

	/** Validates that the configuration of the default branch is correct. */
	protected void validateDefaultBranchName() throws ConnectorValidationException {
		// Rejects null or empty names; any non-empty value passes, even when branching is
		// disabled.
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE_EMPTY);
		}
	}


	private static void validateAntPattern(String parameterName, List<String> patterns)
			throws ConnectorValidationException {
		// Stops at the first pattern that fails to convert, and the message names both the pattern
		// and the option.
		for (String pattern : patterns) {
			try {
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(
						String.format("Problem parsing pattern '%s' in parameter '%s': %s", pattern, parameterName,
								e.getMessage()), e);
			}
		}
	}

	private void validateLanguageMapping() throws ConnectorValidationException {
		// The glob side of each pair is checked first, then every language name must resolve to an
		// ELanguage constant ignoring case, so "java" and "JAVA" are treated alike.
		validateAntPattern(LANGUAGE_MAPPING_PARAMETER_NAME + " (first part)", this.languageMapping.getFirstList());
		for (String language : this.languageMapping.getSecondList()) {
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
				throw new ConnectorValidationException("Unknown language '" + language + "' found in language mapping!");
			}
		}
	}

	private void validateReportMapping() throws ConnectorValidationException {
		// Same two-step check as the language mapping, with the second column resolved against
		// EReportFormat.
		validateAntPattern("Report mapping (first part)", this.reportMapping.getFirstList());
		for (String format : this.reportMapping.getSecondList()) {
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
				throw new ConnectorValidationException(
						"Unknown report format '" + format + "' found in report format mapping!");
			}
		}
	}

	private void validateFileSizeExclude() throws ConnectorValidationException {
		// An empty limit skips parsing, and the raw string is still passed to the content updater
		// unchanged.
		if (StringUtils.isEmpty(this.fileSizeExclude)) {
			return;
		}

		try {
			// Only the parse result's exception matters; a string FileSystemUtils.parseDataSize
			// cannot read surfaces as a NumberFormatException and is reported as an invalid size.
			FileSystemUtils.parseDataSize(this.fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("File-size exclude is not a valid size.");
		}
	}

	/**
	 * Validates that the given revision string is a valid revision of the repository if it is not empty.
	 *
	 * @see #validateRevision(String)
	 */
	protected void validateRevisionOrDate(String revisionOrDate, String displayName)
			throws ConnectorValidationException {
		// Empty means unset and is always valid.
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}

		// A value is accepted if it parses as a date or if the subclass accepts it as a revision;
		// only when both fail is it rejected.
		if (ConnectorUtils.parseDate(revisionOrDate).isEmpty() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/**
	 * Validates that the given string is a valid revision of the repository if it is not empty. The revision MAY not be
	 * empty.
	 */
	protected abstract boolean validateRevision(String revisionOrDate);

	private static void validateStartEndDateOrder(String startDate, String endDate) throws ConnectorValidationException {
		// Order is only checked when both values are set and both parse as dates; revisions, or
		// one unset value, skip the check.
		if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
			return;
		}

		Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
		// The end is read with parseDateGetEndOfDay while the start uses parseDate, and the start
		// must then be strictly before the end.
		Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);
		if (!start.isPresent() || !end.isPresent()) {
			return;
		}

		if (!start.get().isBefore(end.get())) {
			throw new ConnectorValidationException("The start date is not before the end date");
		}
	}

	/** Validates and stores the configuration data of the repository connector. */
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// getRepositoryUri is supplied by the subclass and may throw before anything is stored.
		String repositoryUrl = getRepositoryUri().toString();
		storeUrlToTriggerMapping(projectStorageSystem, repositoryUrl);
	}

	/** Stores the mapping of url to trigger into the {@link RepositoryToTriggerMappingIndex}. */
	protected void storeUrlToTriggerMapping(ProjectStorageSystem projectStorageSystem, String repositoryUrl)
			throws StorageException {
		// The index is opened even for an empty URL, but a mapping is only inserted when the URL
		// is non-empty.
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		if (!StringUtils.isEmpty(repositoryUrl)) {
			// Ensures a trigger name exists when storing happens before configureTriggers has
			// recorded one.
			setChangeRetrieverNameIfEmpty();
			mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
		}
	}

	/**
	 * Deletes configuration data to the {@link RepositoryToTriggerMappingIndex}. Is used to cleanup configuration data
	 * if e.g. a project is deleted.
	 */
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String url)
			throws StorageException, ConnectorValidationException {
		// Mirrors storeUrlToTriggerMapping, so removal uses the same trigger name that insertion
		// would have produced.
		RepositoryToTriggerMappingIndex mappingIndex = getIndexFromProjectStorageSystem(projectStorageSystem);
		if (!StringUtils.isEmpty(url)) {
			setChangeRetrieverNameIfEmpty();
			mappingIndex.removeMapping(url, changeRetrieverTriggerName);
		}
	}

	private void setChangeRetrieverNameIfEmpty() {
		// In case that the changeRetrieverTriggerName could not be resolved,
		// we use a fallback (which mostly works for Git and SVN)
		if (StringUtils.isEmpty(changeRetrieverTriggerName)) {
			// Builds the name from the identifier and the retriever step class's simple trigger
			// name, which may differ from the name the trigger creator actually returned.
			changeRetrieverTriggerName = TriggerBuilder.buildTriggerName(connectorIdentifier,
					TriggerBuilder.getSimpleTriggerName(getChangeRetrieverTriggerName()));
		}
	}

	private static RepositoryToTriggerMappingIndex getIndexFromProjectStorageSystem(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// Opens the repository-to-trigger mapping index of the project.
		return projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
	}

	/**
	 * Returns default value of the {@link #partitionPattern} for this repository
	 */
	protected String partitionPatternDefaultValue() {
		// Runs from a field initialiser during construction, so an override must not depend on
		// subclass instance fields.
		return "";
	}

	/**
	 * Returns default value of the {@link #reportMapping} for this repository
	 */
	protected PairList<String, String> reportMappingDefaultValue() {
		// Also runs during construction; it returns a fresh list so each descriptor owns its own
		// report mapping.
		return new PairList<>();
	}

	/**
	 * Returns whether the branching should be enabled on default for this repository.
	 */
	protected boolean branchingEnabledDefaultValue() {
		// Also runs during construction; subclasses override it to switch branch analysis on by
		// default.
		return false;
	}

	/**
	 * Verifies that the repository is reachable and returns its {@link URI}. It must be non-null if provided as the
	 * 'repository-url' parameter is not nullable.
	 */
	protected abstract URI getRepositoryUri() throws StorageException, ConnectorValidationException;

	/**
	 * Returns the {@link ERepositoryConnector} of this instance.
	 */
	public ERepositoryConnector getRepositoryType() {
		// The cast holds because the constructor only accepts an ERepositoryConnector as the
		// connector enum.
		return (ERepositoryConnector) connectorEnum;
	}

	/** Transforms a branch name or path by the configured branch transformation options. */
	public final StringTransformation getBranchTransformation() {
		// Compiles every rule's regex on each call and returns a new transformation; an invalid
		// regex would fail here unless validation rejected it first.
		return new StringTransformation(this.branchTransformations.mapFirst(Pattern::compile));
	}

	@Override
	public String getConnectorIdentifier() {
		// Returns the same identifier that names this connector's indices and owns its triggers.
		return connectorIdentifier;
	}

	/** Getter for the start revision. */
	public String getStartRevision() {
		return startRevision;
	}

	/** Getter for the end revision. */
	public String getEndRevision() {
		return endRevision;
	}

	@TestOnly
	public void setConnectorIdentifier(String connectorIdentifier) {
		// Changing the identifier after triggers exist leaves the indices and triggers already
		// built under the old name.
		this.connectorIdentifier = connectorIdentifier;
	}

	@TestOnly
	public void setStartRevisionForTesting(String startRevision) {
		this.startRevision = startRevision;
	}

	@TestOnly
	public void setEndRevisionForTesting(String endRevision) {
		this.endRevision = endRevision;
	}

	@TestOnly
	public void setDefaultBranchNameForTesting(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@TestOnly
	public void addBranchTransformationForTesting(String sourceBranch, String targetBranch) {
		// Appends one rule, so earlier rules keep their place before the new one.
		this.branchTransformations.add(sourceBranch, targetBranch);
	}

	@TestOnly
	public void addContentExcludePatternsForTesting(List<String> contentExclude) {
		this.contentExclude.addAll(contentExclude);
	}

	@TestOnly
	public void addTextFilterPatternsForTesting(List<String> textFilter) {
		this.textFilter.addAll(textFilter);
	}

	@TestOnly
	public void addPathTransformationsForTesting(PairList<String, String> pathTransformations) {
		this.pathTransformations.addAll(pathTransformations);
	}

	@TestOnly
	public void addAuthorTransformationsForTesting(PairList<String, String> authorTransformations) {
		this.authorTransformations.addAll(authorTransformations);
	}

	@TestOnly
	public void addBranchTransformationsForTesting(PairList<String, String> branchTransformations) {
		this.branchTransformations.addAll(branchTransformations);
	}

	/**
	 * Gets the branch name as it appears in the repository (therefore before possible branch
	 * transformations). If multiple pre-transform branches map to this branch, the first is used as an
	 * arbitrary decision.
	 */
	private String getPreselectedUIBranchNameBeforeBranchTransformation(String preselectedUIBranchName) {
		// Compares against the replacement side of each rule and returns the regex side of the
		// first match; for a rule "release -> main", the input "main" yields "release".
		List<Pair<String, String>> onlyRelevantTransformations = branchTransformations.stream()
				.filter(pair -> preselectedUIBranchName.equals(pair.getSecond())).toList();
		// With no rule targeting the name, it is returned unchanged.
		if (!onlyRelevantTransformations.isEmpty()) {
			return onlyRelevantTransformations.getFirst().getFirst();
		} else {
			return preselectedUIBranchName;
		}
	}

	/**
	 * Returns true, if the connector is considered for the repository of the given branch. Returns false, if the given
	 * branch name is the source of a configured branch transformation (see
	 * {@link RepositoryConnectorDescriptorBase#transformsBranch}).
	 */
	public boolean hasPreselectedUIBranch(String preselectedUIBranchName) throws ConnectorValidationException {
		// A branch name that is itself written as the source of a rule is rejected, because that
		// name is renamed away and does not reach the UI under its original spelling.
		if (transformsBranch(preselectedUIBranchName)) {
			return false;
		}

		String preselectedUIBranchNameBeforeTransformation =
				getPreselectedUIBranchNameBeforeBranchTransformation(preselectedUIBranchName);
		// Example: with a rule "release -> main" and default branch "release", the input "main"
		// maps back to "release" and returns true.
		if (preselectedUIBranchNameBeforeTransformation.equals(defaultBranchName)) {
			return true;
		}
		// Any other branch is left to the subclass, which receives the pre-transformation name.
		return hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
				preselectedUIBranchNameBeforeTransformation);
	}

	/**
	 * Returns true, if transformations for directly configured branch are set.
	 */
	private boolean transformsBranch(String branchName) {
		// Uses plain string equality with the rule's regex text, so the name "master" does not
		// match a rule written as "^master$".
		return this.branchTransformations.stream()
				.anyMatch(pair -> pair.getFirst().equals(branchName));
	}

	/**
	 * Returns true, if the connector is considered for the repository of the given and unlike the default branch
	 */
	protected abstract boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchName) throws ConnectorValidationException;

	public Set<String> getPartitionsRequiredForSecurityView() {
		// Returns an unmodifiable copy with duplicates collapsed, so later changes to the list do
		// not affect the returned set; a null entry in the list makes Set.copyOf throw.
		return Set.copyOf(partitionsRequiredForSecurityOverview);
	}
}
