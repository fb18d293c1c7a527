/*
 * Holds the merge request options of a Git connector and checks them. The options are fields
 * exposed through @ConfigExposed: findings, testing and test gaps, coverage, commit alerts and
 * vote filters. The constructor hides the test-voting and coverage-badge options unless a subclass
 * reports support for them. validate requires branch analysis whenever any merge request
 * integration is on. It then compares this connector's overlap criteria string with the stored
 * criteria of connectors in every other project, and checks that the coverage threshold is in
 * range. configureTriggers stores that criteria string and the threshold in the meta index under
 * keys built from the connector identifier. determineOverlapCriteria later reads the criteria back
 * for other projects.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookEventIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

/** Base class for Git CCPs that support voting on merge requests. */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase
		extends GitRepositoryConnectorDescriptor {

	public static final String ENABLE_FINDINGS_INTEGRATION_OPTION_NAME = "Enable Findings integration for merge requests";
	/** Whether or not findings integration should be enabled by default. */
	public static final boolean ENABLE_FINDINGS_INTEGRATION_DEFAULT = true;

	public static final String ENABLE_FINDINGS_BADGES_OPTION_NAME = "Enable Findings Badges";
	/** Whether or not findings badges should be enabled by default. */
	public static final boolean ENABLE_FINDINGS_BADGES_DEFAULT = true;

	public static final String ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME = "Enable Voting for Findings";

	/** Whether or not voting for findings should be enabled by default. */
	public static final boolean ENABLE_VOTING_FOR_FINDINGS_DEFAULT = true;

	public static final String ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME = "Enable Detailed Line Comments for Findings";

	/** Whether or not detailed findings line comments should be enabled by default. */
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_DEFAULT = true;

	public static final String ENABLE_TESTING_INTEGRATION_OPTION_NAME = "Enable Testing integration for merge requests";
	/** Whether or not Testing integration should be enabled by default. */
	public static final boolean ENABLE_TESTING_INTEGRATION_DEFAULT = true;

	public static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	/** Whether or not test gap integration should be enabled by default. */
	public static final boolean ENABLE_TEST_GAP_INTEGRATION_DEFAULT = true;

	public static final String ENABLE_TEST_GAP_BADGE_OPTION_NAME = "Enable Test Gap Badges";
	/** Whether or not test gap badges should be enabled by default. */
	public static final boolean ENABLE_TEST_GAP_BADGE_DEFAULT = true;

	public static final String ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME = "Add Detailed Line Comments for Test Gaps";

	/** Whether or not test gaps should be annotated in line comments by default. */
	public static final boolean ENABLE_TEST_GAP_LINE_COMMENTS_DEFAULT = false;

	public static final String ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME = "Add Test Gaps Summary in a Single Comment";
	/** Whether or not the summarized list of the untested methods or functions in a single comment should be added by default. */
	public static final boolean ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_DEFAULT = false;

	public static final String ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME = "Enable Voting for Test Gaps";

	/** Whether or not voting for test gaps should be enabled by default. */
	public static final boolean ENABLE_VOTING_FOR_TEST_GAPS_DEFAULT = false;

	public static final String IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME = "Ignore yellow Test Gaps for voting";
	/** Whether or not yellow test gaps should be ignored or not during the voting process */
	public static final boolean IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_DEFAULT = false;

	public static final String ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME = "Enable Voting for Test Coverage";

	/** Whether or not voting for test coverage should be enabled by default. */
	public static final boolean ENABLE_VOTING_FOR_TEST_COVERAGE_DEFAULT = false;

	public static final String ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME = "Enable Commit Alerts for merge requests";
	/** Whether or not commit alerts integration should be enabled by default. */
	public static final boolean ENABLE_COMMIT_ALERTS_INTEGRATION_DEFAULT = true;

	/**
	 * Unlike most defaults here, the findings limit default is private; it is read only through
	 * the overridable getFindingsLineCommentsLimitDefault, so subclasses can supply a different
	 * starting limit.
	 */
	public static final String FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME = "Detailed Line Comments Limit for Findings";
	/** Default maximum number of detailed line comments for findings. */
	private static final int FINDINGS_LINE_COMMENTS_LIMIT_DEFAULT = 25;

	public static final String LINE_COVERAGE_THRESHOLD_OPTION_NAME = "Line coverage threshold";
	/** Default required line coverage for added and changed lines. */
	public static final int LINE_COVERAGE_THRESHOLD_DEFAULT = 60;

	/**
	 * Built only from literals and a constant, so it is a compile-time constant and can be used as
	 * an annotation value on testCoverageBadgeEnabled.
	 */
	private static final String TEST_COVERAGE_BADGE_DESCRIPTION = "When enabled, Melnevo adds a \"Coverage of Changes\" badge to the merge request." +
			" This badge displays the percentage of new and/or modified code lines covered by tests." +
			" The pass/fail threshold can be configured via the \"" + LINE_COVERAGE_THRESHOLD_OPTION_NAME + "\" option.";

	/**
	 * Read only through the overridable getTestCoverageBadgeDefault, which lets a subclass start
	 * with the coverage badge enabled.
	 */
	public static final boolean ENABLE_TEST_COVERAGE_BADGE_DEFAULT = false;

	public static final String ENABLE_CHANGE_COVERAGE_BADGE_OPTION_NAME = "Enable Coverage of Changes Badge";

	public static final String TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME = "Limit for Test Gap Comments";
	/**
	 * Default maximum number of test gap comments.
	 */
	private static final int TEST_GAPS_LINE_COMMENTS_LIMIT_DEFAULT = 10;

	public static final String ENABLE_COMMENT_AGGREGATION_OPTION_NAME = "Aggregate Findings in Single Comment";
	/** Whether aggregating line comments is enabled by default. */
	public static final boolean ENABLE_COMMENT_AGGREGATION_DEFAULT = true;

	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";

	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";

	/** Whether or not yellow findings are ignored for votes by default. */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;

	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;

	/**
	 * The next three options are EXPERT-level; they control when and on which files a vote is
	 * cast, not whether integration is enabled.
	 */
	public static final String VOTE_REQUIRED_UPLOADS_OPTION_NAME = "Partitions Required for Voting";

	public static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";

	public static final String VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME = "Vote Exclude Patterns";

	/**
	 * One of the three flags that isVotingConnector, isAnyMergeRequestIntegrationEnabled and
	 * isSameMergeRequestIntegrationEnabled rely on. dependentOptions lists the options that only
	 * take effect while this one is on.
	 */
	@ConfigExposed(name = ENABLE_FINDINGS_INTEGRATION_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "Enables the integration of Melnevo Findings in merge requests. This is a prerequisite for other options involving findings, such as the findings badge or voting.",
			dependentOptions = { ENABLE_FINDINGS_BADGES_OPTION_NAME, ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME,
					ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME })
	protected boolean findingsIntegrationEnabled = ENABLE_FINDINGS_INTEGRATION_DEFAULT;

	@ConfigExposed(name = ENABLE_FINDINGS_BADGES_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled Melnevo will add a Findings Badge to the merge request.")
	protected boolean findingsBadgesEnabled = ENABLE_FINDINGS_BADGES_DEFAULT;

	@ConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.",
			dependentOptions = { FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME, ENABLE_COMMENT_AGGREGATION_OPTION_NAME })
	protected boolean findingsDetailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_DEFAULT;

	/**
	 * Only affects comment rendering; it is not part of the overlap or validation checks.
	 */
	@ConfigExposed(name = ENABLE_COMMENT_AGGREGATION_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = """
			When enabled, Melnevo aggregates related findings in a commit into a single comment \
			before annotating the reviewed file. Related findings are any of:
			- structure findings (e.g. long method + deep nesting) inside the same method,
			- 4 or more findings of certain types in the same file (e.g. "Interface comment missing"),
			- multiple findings of the same type on nearby lines (at most 1 empty line between them),
			- multiple findings on the same line of code, rendered as one consolidated entry.

			This aims to reduce redundancy and not overcrowd the merge request with repetitive comments. \
			When disabled, every finding produces its own line comment.

			Note: independently of this option, some integrations (e.g. GitLab and Bitbucket Data Center) \
			always merge Melnevo comments that share the same start line into a single platform-side note. \
			For those CCPs, this option therefore only affects how the per-finding entries are rendered \
			inside the resulting note, not whether they are merged.
			""")
	protected boolean commentAggregationEnabled = ENABLE_COMMENT_AGGREGATION_DEFAULT;

	@ConfigExposed(name = FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "Maximum allowed number of detailed line comments for findings when annotating merge requests, in case the \""
					+ ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME
					+ "\" option is enabled. If the number of added findings exceeds the limit, no line comments will be added to the merge request and a warning message is displayed.")
	private int mergeRequestFindingsLimit = getFindingsLineCommentsLimitDefault();

	@ConfigExposed(name = ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the findings being present.")
	protected boolean findingsVotingEnabled = ENABLE_VOTING_FOR_FINDINGS_DEFAULT;

	@ConfigExposed(name = ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, a Melnevo vote will carry a detailed comment for each commit alert that is annotated to the relevant file.")
	protected boolean commitAlertsIntegrationEnabled = ENABLE_COMMIT_ALERTS_INTEGRATION_DEFAULT;

	/**
	 * Governs the coverage-voting option, the test gap integration and the coverage badge through
	 * dependentOptions. It is also one of the flags that makes validate demand branch analysis.
	 */
	@ConfigExposed(name = ENABLE_TESTING_INTEGRATION_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "Enables the integration of Melnevo test information in merge requests." +
					" This is a prerequisite for other options regarding testing," +
					" such as voting on Test Gaps or Test Coverage on supported platforms.",
			dependentOptions = { ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME, ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME,
					ENABLE_CHANGE_COVERAGE_BADGE_OPTION_NAME })
	protected boolean testingIntegrationEnabled = ENABLE_TESTING_INTEGRATION_DEFAULT;

	@ConfigExposed(name = ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "Enables the integration of Melnevo test gaps in merge requests.", dependentOptions = {
			ENABLE_TEST_GAP_BADGE_OPTION_NAME, ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME,
			ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME, TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME,
			ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME }
	)
	protected boolean testGapIntegrationEnabled = ENABLE_TEST_GAP_INTEGRATION_DEFAULT;

	@ConfigExposed(name = ENABLE_TEST_GAP_BADGE_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will add a Test Gaps Badge to the merge request.")
	protected boolean testGapBadgesEnabled = ENABLE_TEST_GAP_BADGE_DEFAULT;

	@ConfigExposed(name = ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will add a detailed comment for each method or function that is untested."
					+ " Other constraints may have to be met before comments are added, such as pending build results or uploads.")
	protected boolean testGapLineCommentsEnabled = ENABLE_TEST_GAP_LINE_COMMENTS_DEFAULT;

	@ConfigExposed(name = TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "Maximum allowed number of test gap comments when annotating merge requests, in case the \""
					+ ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME + "\" option or the \"" +
					ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME + "\" option is enabled." +
					"For the \"" + ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME + "\" option," +
					" if the number of test gaps exceeds the limit, no line comments will be added to the merge request and a warning message is displayed." +
					" As for the \"" + ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME + "\" option, " +
					"the maximum number of test gaps listed in the comment will not exceed the set limit." +
					" Any test gaps beyond the limit will not be explicitly displayed.")
	private int mergeRequestTestGapsLimit = getTestGapsLineCommentsLimitDefault();

	@ConfigExposed(name = ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled Melnevo will add a summarized list of the untested methods or functions as a merge request comment." +
					" Other constraints may have to be met before the comment is added, such as pending build results or uploads.")
	protected boolean testGapSummaryCommentEnabled = ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_DEFAULT;

	/**
	 * Hidden by the constructor together with its dependent option when supportsTestRelatedVoting
	 * returns false; the field keeps its default in that case.
	 */
	@ConfigExposed(name = ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the test gaps being present.",
			dependentOptions = IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME)
	protected boolean enableVotingForTestGaps = ENABLE_VOTING_FOR_TEST_GAPS_DEFAULT;

	@ConfigExposed(name = IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, test gaps in changed code are ignored and only test gaps in new code are considered for the vote")
	protected boolean isIgnoreYellowTestGapsForVoting = IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_DEFAULT;

	/**
	 * Also hidden when supportsTestRelatedVoting is false. Its threshold comes from
	 * lineCoverageThreshold.
	 */
	@ConfigExposed(name = ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the line coverage of the changes. The threshold can be configured in the option \""
					+ LINE_COVERAGE_THRESHOLD_OPTION_NAME + "\".")
	protected boolean enableVotingForTestCoverage = ENABLE_VOTING_FOR_TEST_COVERAGE_DEFAULT;

	@ConfigExposed(name = ENABLE_CHANGE_COVERAGE_BADGE_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = TEST_COVERAGE_BADGE_DESCRIPTION)
	protected boolean testCoverageBadgeEnabled = getTestCoverageBadgeDefault();

	@ConfigExposed(name = LINE_COVERAGE_THRESHOLD_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false,
			description = "The required line coverage for added and changed lines (in percent, 0-100)."
					+ " This threshold is used by the \"" + ENABLE_CHANGE_COVERAGE_BADGE_OPTION_NAME
					+ "\" option to determine the badge color and by the \"" + ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME
					+ "\" option to determine the vote.")
	protected int lineCoverageThreshold = LINE_COVERAGE_THRESHOLD_DEFAULT;

	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	/**
	 * Comma-separated partition names stored as one raw string; nothing in this class splits or
	 * checks it.
	 */
	@ConfigExposed(name = VOTE_REQUIRED_UPLOADS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "Comma separated list of external upload partitions that are expected to be present after a code commit to actually vote. This is used to prevent too early voting when further external uploads are expected.")
	protected String voteRequiredUploads = "";

	@ConfigExposed(name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "Glob patterns describing the files that will be voted on. Files will be matched case-insensitively.", multilineText = true)
	protected final List<String> voteIncludePatterns = new ArrayList<>();

	@ConfigExposed(name = VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "Glob patterns describing the files that will not be voted on. Files will be matched case-insensitively.", multilineText = true)
	protected final List<String> voteExcludePatterns = new ArrayList<>();

	/**
	 * Java runs the field initialisers above after super(type) returns and before the hiding steps
	 * below.
	 */
	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);

		// supportsTestRelatedVoting and supportsTestCoverageBadge are overridable and called
		// during construction, so overrides must not depend on subclass fields. Both return false
		// here, so a subclass that overrides neither hides all four options.
		if (!supportsTestRelatedVoting()) {
			hideOption(ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME);
			hideOption(IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME);
			hideOption(ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME);
		}
		if (!supportsTestCoverageBadge()) {
			hideOption(ENABLE_CHANGE_COVERAGE_BADGE_OPTION_NAME);
		}
	}

	/**
	 * With findings, testing and commit alerts all defaulting to true, a default branching value
	 * of false would make validate reject an untouched configuration.
	 */
	@Override
	protected boolean branchingEnabledDefaultValue() {
		return true;
	}

	/**
	 * Hook read by the field initialiser of mergeRequestFindingsLimit; see the note there on when
	 * it runs.
	 */
	protected int getFindingsLineCommentsLimitDefault() {
		return FINDINGS_LINE_COMMENTS_LIMIT_DEFAULT;
	}

	/**
	 * Hook read by the field initialiser of testCoverageBadgeEnabled.
	 */
	protected boolean getTestCoverageBadgeDefault() {
		return ENABLE_TEST_COVERAGE_BADGE_DEFAULT;
	}

	private static int getTestGapsLineCommentsLimitDefault() {
		return TEST_GAPS_LINE_COMMENTS_LIMIT_DEFAULT;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors take precedence over the merge request checks
		// below.
		super.validate();
		// Example: commit alerts on and branching off throws here before any other project is
		// scanned; with everything off, neither branch analysis nor overlap is checked.
		if (isAnyMergeRequestIntegrationEnabled() && !branchingEnabled) {
			throw new ConnectorValidationException(
					"Integration of findings, test gaps, commit alerts, metric badges and critical change badges will only work if your branches are analyzed as well, so you should enable branch analysis!");
		}
		// The cross-project scan opens every project's meta index, so it is done only when this
		// connector would actually annotate merge requests.
		if (isAnyMergeRequestIntegrationEnabled()) {
			checkForOverlappingConnectors();
		}
		// Checked last, so a threshold of 101 only surfaces after the branch and overlap checks
		// pass; 0 and 100 are accepted.
		if (lineCoverageThreshold < 0 || lineCoverageThreshold > 100) {
			throw new ConnectorValidationException("Line Coverage Threshold must be between 0 and 100.");
		}
	}

	protected boolean isAnyMergeRequestIntegrationEnabled() {
		// Evaluated left to right with short-circuiting, so the module stream is built only when
		// all flags and the critical change badge hook are false. Example: all three flags off and
		// one module whose isIntegrationEnabled is true gives true.
		return findingsIntegrationEnabled || testingIntegrationEnabled || commitAlertsIntegrationEnabled ||
				hasAnyCriticalChangeBadgeEnabled() || getMergeRequestIntegrationModules()
				.anyMatch(IMergeRequestIntegrationModule::isIntegrationEnabled);
	}

	private Stream<IMergeRequestIntegrationModule> getMergeRequestIntegrationModules() {
		// Builds a fresh lazy stream on each call, selecting the connector modules that implement
		// IMergeRequestIntegrationModule; callers consume it once with anyMatch.
		return getConnectorModules().stream()
				.filter(IMergeRequestIntegrationModule.class::isInstance)
				.map(IMergeRequestIntegrationModule.class::cast);
	}

	protected boolean hasAnyCriticalChangeBadgeEnabled() {
		// Default hook answering no. It feeds both the "any integration" check and the pairwise
		// overlap check, so an override affects both.
		return false;
	}

	private void checkForOverlappingConnectors() throws ConnectorValidationException {
		// This connector's criteria string is computed once and reused for every project compared.
		IndexLayer indexLayer = getContext().getIndexLayer();
		String overlapCriteria = getOverlapCriteria();

		try {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
			// Projects come from the global ProjectIndex; only their internal ids are needed to
			// open each project's storage.
			for (InternalProjectId projectId : CollectionUtils.map(projectInfos, ProjectInfo::getInternalId)) {
				// The connector's own project is skipped, so the check only finds clashes with
				// connectors in other projects.
				if (projectId.equals(getProjectId())) {
					continue;
				}
				checkForOverlappingConnectors(indexLayer, projectId, overlapCriteria);
			}
		} catch (StorageException | ProjectConfigurationException e) {
			// StorageException and ProjectConfigurationException are wrapped, so validate reports
			// every failure as a ConnectorValidationException; one thrown by getOverlapCriteria
			// propagates unwrapped.
			throw new ConnectorValidationException(e);
		}
	}

	private void checkForOverlappingConnectors(IndexLayer indexLayer, InternalProjectId projectId, String overlapCriteria)
			throws StorageException, ConnectorValidationException {
		// Reads the other project's configuration from its meta index; the same MetaIndex is
		// passed on so cached criteria can be read from it and written back.
		MetaIndex projectMetaIndex = indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// A connector is compared only if it is a voting connector with some integration on
			// and shares at least one enabled integration kind with this connector.
			if (hasMergeRequestIntegrationEnabled(connectorConfiguration) &&
					isSameMergeRequestIntegrationEnabled(connectorConfiguration)) {
				Optional<String> connectorOverlapCriteria = determineOverlapCriteria(connectorConfiguration, projectId,
						projectMetaIndex);
				// Exact string equality. Pattern lists are sorted when the string is built, so
				// patterns given as [b, a] and [a, b] still match. An empty Optional never
				// matches.
				if (connectorOverlapCriteria.isPresent() && overlapCriteria.equals(connectorOverlapCriteria.get())) {
					// The first match throws, so only one conflicting project is named even if
					// several exist.
					throw new ConnectorValidationException(
							"The project '" + projectConfiguration.getName() + "' already contains a connector that is configured to annotate the same repository as this connector. This is not" +
									" supported, please make sure that only one connector with merge request integration is configured for any repository in any other project."
					);
				}
			}
		}
	}

	/** Returns whether the given connector has any MR integration enabled, used to check for overlapping connectors. */
	public static boolean hasMergeRequestIntegrationEnabled(ConnectorConfiguration connectorConfiguration) {
		// isVotingConnector runs first, so connectors without any of the three integration options
		// are rejected before their enablements are examined.
		return isVotingConnector(connectorConfiguration)
				&& CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connectorConfiguration);
	}

	private static boolean isVotingConnector(ConnectorConfiguration connectorConfiguration) {
		// Only checks that a value is present, not what it is. A connector that stores findings
		// integration as false still counts as a voting connector here.
		return connectorConfiguration.getOptionValue(VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_FINDINGS_INTEGRATION_OPTION_NAME) != null ||
				connectorConfiguration.getOptionValue(VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_TESTING_INTEGRATION_OPTION_NAME) != null ||
				connectorConfiguration.getOptionValue(VoteSupportingGitRepositoryConnectorDescriptorBase.ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME) != null;
	}

	protected boolean isSameMergeRequestIntegrationEnabled(ConnectorConfiguration connectorConfiguration) {
		// && binds tighter than ||, so each line pairs one kind of integration on the other
		// connector with the same kind on this one. Example: the other connector has only testing
		// on and this one has only findings on; every pair fails, and no clash is reported.
		return CcpIntegrationFeatureEnablements.isFindingsIntegrationEnabled(connectorConfiguration) && findingsIntegrationEnabled ||
				CcpIntegrationFeatureEnablements.isTestingIntegrationEnabled(connectorConfiguration) && testingIntegrationEnabled ||
				CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(connectorConfiguration) && commitAlertsIntegrationEnabled ||
				CcpIntegrationFeatureEnablements.isAnyCriticalChangeBadgeEnabled(connectorConfiguration)
						&& hasAnyCriticalChangeBadgeEnabled() ||
				getMergeRequestIntegrationModules().anyMatch(module ->
						module.isIntegrationEnabled() && module.isIntegrationEnabledIn(connectorConfiguration));
	}

	private Optional<String> determineOverlapCriteria(ConnectorConfiguration connectorConfiguration, InternalProjectId projectId,
													  MetaIndex projectMetaIndex) throws StorageException {
		// Uses the same key scheme that configureTriggers writes, keyed by the other connector's
		// identifier.
		String metaIndexKey = getConnectorOverlapCriteriaKey(connectorConfiguration.getIdentifier());
		Optional<String> overlapValue = projectMetaIndex.getStringValue(metaIndexKey);
		// A cached value is returned directly and skips loading the connector.
		if (overlapValue.isPresent()) {
			return overlapValue;
		}

		try {
			// We cache the determined value in the meta-index, so that we don't need to find and parse the necessary
			// files for analysis every time, but only for connectors that didn't run post-analysis code yet.
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration, getContext(), projectId);
			// Descriptors of other kinds yield an empty Optional and thus can never be reported as
			// overlapping.
			if (connectorDescriptor instanceof VoteSupportingGitRepositoryConnectorDescriptorBase voteSupportingType) {
				String overlapCriteria = voteSupportingType.getOverlapCriteria();
				// Writes into the other project's meta index, so later validations reuse the value
				// instead of loading the connector again.
				projectMetaIndex.setStringValue(metaIndexKey, overlapCriteria);
				return Optional.of(overlapCriteria);
			}
			return Optional.empty();
		} catch (ProjectConfigurationException e) {
			// If a connector is not in a valid state, it can not overlap with another connector
			return Optional.empty();
		}
	}

	/** Returns the overlap criteria for a voting CCP in which an overlap by some protocol is not sufficient. */
	protected String getOverlapCriteria() throws ConnectorValidationException {
		// Two connectors overlap only if every line matches: concrete class simple name,
		// repository URI and the three sorted pattern lists. Example: the same URI with different
		// branch include patterns produces a different string, so no conflict. A
		// ConnectorValidationException from building the string propagates to the caller.
		return "type: " + getClass().getSimpleName()
				+ "\nrepositoryUri: " + getRepositoryUri()
				+ "\ncodeIncludePatterns: " + CollectionUtils.sort(codeIncludePatterns)
				+ "\nbranchIncludePatterns: " + CollectionUtils.sort(branchIncludePatterns)
				+ "\nbranchExcludePatterns: " + CollectionUtils.sort(branchExcludePatterns)
		;
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		// Parent indices are set up before the merge request indices are added.
		super.configureIndices(indexCreator);

		// These four voting and webhook indices are created through createProjectIndex.
		indexCreator.createProjectIndex(VotingRecordIndex.class);
		indexCreator.createProjectIndex(PostponedVotingIndex.class);
		indexCreator.createProjectIndex(WebhookHealthMonitoringIndex.class);
		indexCreator.createProjectIndex(WebhookEventIndex.class);

		// The merge request, user and AI review indices use the
		// createProjectIndexIfNotAlreadyCreated variant; a new index should join the group whose
		// creation method suits it.
		indexCreator.createProjectIndexIfNotAlreadyCreated(MergeRequestIndex.class);
		indexCreator.createProjectIndexIfNotAlreadyCreated(UserRecentMergeRequestsIndex.class);
		indexCreator.createProjectIndexIfNotAlreadyCreated(MergeRequestDeltaIndex.class);
		indexCreator.createProjectIndexIfNotAlreadyCreated(AiMergeRequestReviewIndex.class);
		indexCreator.createProjectIndexIfNotAlreadyCreated(AiReviewFindingRatingIndex.class);
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// The annotation trigger is registered once per EAnalysisState value, so it is attached to
		// post-revision analysis whatever state that analysis ends in.
		for (EAnalysisState state : EAnalysisState.values()) {
			triggerCreator.addPostRevisionAnalysisTrigger(state, getMergeRequestAnnotationTriggerClass());
		}

		// Stores the criteria under connector-overlap-<identifier>; determineOverlapCriteria reads
		// exactly this entry when validating connectors in other projects.
		triggerCreator
				.addMetaIndexStringValue(getConnectorOverlapCriteriaKey(connectorIdentifier), getOverlapCriteria());
		// Example: the default threshold 60 is stored as the string "60" under
		// changed-lines-coverage-threshold-<identifier>.
		triggerCreator.addMetaIndexStringValue(getLineCoverageThresholdKey(connectorIdentifier),
				String.valueOf(lineCoverageThreshold));
	}

	public static String getLineCoverageThresholdKey(String repositoryIdentifier) {
		// Example: identifier "repo1" gives "changed-lines-coverage-threshold-repo1". Code that
		// reads the threshold must build the key the same way.
		return "changed-lines-coverage-threshold-" + repositoryIdentifier;
	}

	private static String getConnectorOverlapCriteriaKey(String repositoryIdentifier) {
		// Example: identifier "repo1" gives "connector-overlap-repo1"; the same builder is used
		// for both writing and reading the cached criteria.
		return "connector-overlap-" + repositoryIdentifier;
	}

	/**
	 * Returns whether the CCP supports test coverage badges.
	 */
	protected boolean supportsTestCoverageBadge() {
		// Called from the constructor; an override returning true keeps the change coverage badge
		// option visible and must not read subclass fields.
		return false;
	}
	
	@TestOnly
	public boolean isTestCoverageBadgeEnabled() {
		// Exposes the field for tests only; production code reads testCoverageBadgeEnabled
		// directly.
		return testCoverageBadgeEnabled;
	}

	/**
	 * Returns whether the CCP supports voting on test coverage or test gaps.
	 */
	protected boolean supportsTestRelatedVoting() {
		// Called from the constructor; returning true keeps the test gap voting, yellow test gap
		// and coverage voting options visible.
		return false;
	}

	/** Returns the trigger to activate on post-analysis. */
	public abstract Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();
}
