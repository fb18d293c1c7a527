/*
 * Shared configuration and validation for git repository connectors that comment and vote on merge
 * requests. Options exposed through ConfigExposed are grouped by integration (findings, testing,
 * test gaps, commit alerts), with dependent options nested under their master switches. validate
 * ties those switches to branch analysis, checks the coverage threshold range, and rejects this
 * configuration when a connector in another project uses the same integration with an identical
 * overlap criteria string. That string is cached in each project's meta index: configureTriggers
 * writes it for this connector, and the cross-project scan reads it back, or computes and stores
 * it when a connector's entry is absent.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Subclasses must name the trigger class that does the annotating and may override the comment
 * limit defaults and supportsTestRelatedVoting; everything else, including validation and index
 * setup, is inherited from here.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptor {

	public static final String ENABLE_FINDINGS_INTEGRATION_OPTION_NAME = "Enable Findings integration for merge requests";
	public static final boolean ENABLE_FINDINGS_INTEGRATION_DEFAULT = true;

	public static final String ENABLE_FINDINGS_BADGES_OPTION_NAME = "Enable Findings Badges";
	public static final boolean ENABLE_FINDINGS_BADGES_DEFAULT = true;

	public static final String ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME = "Enable Voting for Findings";
	public static final boolean ENABLE_VOTING_FOR_FINDINGS_DEFAULT = true;

	public static final String ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME = "Enable Detailed Line Comments for Findings";
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_DEFAULT = true;

	public static final String ENABLE_TESTING_INTEGRATION_OPTION_NAME = "Enable Testing integration for merge requests";
	public static final boolean ENABLE_TESTING_INTEGRATION_DEFAULT = true;

	public static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	public static final boolean ENABLE_TEST_GAP_INTEGRATION_DEFAULT = true;

	public static final String ENABLE_TEST_GAP_BADGE_OPTION_NAME = "Enable Test Gap Badges";
	public static final boolean ENABLE_TEST_GAP_BADGE_DEFAULT = true;

	public static final String ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME = "Add Detailed Line Comments for Test Gaps";
	public static final boolean ENABLE_TEST_GAP_LINE_COMMENTS_DEFAULT = false;

	public static final String ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME = "Add Test Gaps Summary in a Single Comment";
	public static final boolean ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_DEFAULT = false;

	public static final String ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME = "Enable Voting for Test Gaps";
	public static final boolean ENABLE_VOTING_FOR_TEST_GAPS_DEFAULT = false;

	public static final String IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME = "Ignore yellow Test Gaps for voting";
	public static final boolean IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_DEFAULT = false;

	public static final String ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME = "Enable Voting for Test Coverage";
	public static final boolean ENABLE_VOTING_FOR_TEST_COVERAGE_DEFAULT = false;

	public static final String ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME = "Enable Commit Alerts for merge requests";
	public static final boolean ENABLE_COMMIT_ALERTS_INTEGRATION_DEFAULT = true;

	public static final String FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME = "Detailed Line Comments Limit for Findings";
	/**
	 * Private, so subclasses change this default only by overriding
	 * getFindingsLineCommentsLimitDefault, which feeds the field initializer of
	 * mergeRequestFindingsLimit.
	 */
	private static final int FINDINGS_LINE_COMMENTS_LIMIT_DEFAULT = 25;

	public static final String LINE_COVERAGE_THRESHOLD_OPTION_NAME = "Line coverage threshold";
	public static final int LINE_COVERAGE_THRESHOLD_DEFAULT = 60;

	public static final String TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME = "Limit for Test Gap Comments";
	/**
	 * Private for the same reason as the findings limit; subclasses go through
	 * getTestGapsLineCommentsLimitDefault.
	 */
	private static final int TEST_GAPS_LINE_COMMENTS_LIMIT_DEFAULT = 10;

	public static final String ENABLE_COMMENT_AGGREGATION_OPTION_NAME = "Aggregate Findings in Single Comment";

	public static final boolean ENABLE_COMMENT_AGGREGATION_DEFAULT = true;

	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";

	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";

	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;

	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;

	/** Analysis states in which voting or commenting is relevant. */
	public static final EnumSet<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = EnumSet.of(
			EAnalysisState.CATCHUP_LIVE_ANALYSIS,
			EAnalysisState.LIVE_ANALYSIS,
			EAnalysisState.ROLLBACK_ANALYSIS);

	public static final String VOTE_REQUIRED_UPLOADS_OPTION_NAME = "Partitions Required for Voting";

	public static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";

	public static final String VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME = "Vote Exclude Patterns";

	public static final String METRIC_THRESHOLD_BADGES_OPTION_NAME = "Badges for Metrics";
	public static final String METRIC_THRESHOLD_BADGES_DESCRIPTION = "Metrics which should be tracked in merge "
			+ "requests via badges.";

	public static final String METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";
	public static final String METRIC_THRESHOLD_GROUP_BADGES_DESCRIPTION = "Metrics which should be included in a "
			+ "summarized badge for their group in merge requests.";

	/**
	 * Master switch for findings: besides gating its dependent options, validate requires branch
	 * analysis while it is on and runs the cross-project overlap check, which only treats another
	 * connector as overlapping if it also has findings enabled.
	 */
	@ConfigExposed(
			name = ENABLE_FINDINGS_INTEGRATION_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "Enables the integration of Melnevo Findings in merge requests. This is a prerequisite "
					+ "for other options involving findings, such as the findings badge or voting.",
			dependentOptions = { ENABLE_FINDINGS_BADGES_OPTION_NAME, ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME,
					ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME })
	protected boolean findingsIntegrationEnabled = ENABLE_FINDINGS_INTEGRATION_DEFAULT;

	@ConfigExposed(
			name = ENABLE_FINDINGS_BADGES_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled Melnevo will add a Findings Badge to the merge request."
	)
	protected boolean findingsBadgesEnabled = ENABLE_FINDINGS_BADGES_DEFAULT;

	/**
	 * Its two dependent options, the comment limit and aggregation, only matter while this is on.
	 */
	@ConfigExposed(
			name = ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is "
					+ "annotated to the relevant line in the reviewed file.",
			dependentOptions = { FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME, ENABLE_COMMENT_AGGREGATION_OPTION_NAME })
	protected boolean findingsDetailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_DEFAULT;

	@ConfigExposed(
			name = ENABLE_COMMENT_AGGREGATION_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will aggregate all related findings in a commit into a single " +
					"comment before annotating it to the reviewed file.\n" +
					"The aggregated findings could be multiple identical findings or different findings sharing the same " +
					"type (e.g. structure findings).\n" +
					"This aims to reduce redundancy and not to overcrowd the merge request with repetitive comments.\n\n" +
					"Example: if a commit introduced 20 \"Interface comment missing\" findings, instead of adding 20 " +
					"individual comments to the merge request,\n" +
					"Melnevo will only add a single comment \"This file contains 20 instances of: " +
					"Interface comment missing\".\n"
	)
	protected boolean commentAggregationEnabled = ENABLE_COMMENT_AGGREGATION_DEFAULT;

	/**
	 * Initialized through an overridable getter, so the value a subclass returns there becomes the
	 * default shown for this option.
	 */
	@ConfigExposed(
			name = FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "Maximum allowed number of detailed line comments for findings when annotating merge requests, " +
					"in case the \"" + ENABLE_DETAILED_LINE_COMMENTS_FOR_FINDINGS_OPTION_NAME + "\" option is enabled. " +
					"If the number of added findings exceeds the limit, no line comments will be added to the merge " +
					"request and a warning message is displayed.")
	private int mergeRequestFindingsLimit = getFindingsLineCommentsLimitDefault();

	@ConfigExposed(
			name = ENABLE_VOTING_FOR_FINDINGS_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the findings being present."
	)
	protected boolean findingsVotingEnabled = ENABLE_VOTING_FOR_FINDINGS_DEFAULT;

	/**
	 * Has no dependent options, but counts as a master switch in validate and in the overlap
	 * comparison just like the findings and testing switches.
	 */
	@ConfigExposed(
			name = ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, a Melnevo vote will carry a detailed comment for each commit alert that is "
					+ "annotated to the relevant file."
	)
	protected boolean commitAlertsIntegrationEnabled = ENABLE_COMMIT_ALERTS_INTEGRATION_DEFAULT;

	/**
	 * Master switch for all testing features; validate and the overlap check treat it the same way
	 * as the findings switch, and test gap integration sits beneath it as a dependent option.
	 */
	@ConfigExposed(
			name = ENABLE_TESTING_INTEGRATION_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "Enables the integration of Melnevo test gaps in merge requests. This is a prerequisite "
					+ "for other options regarding testing, such as voting on Test Gaps or Test Coverage on supported "
					+ "platforms.",
			dependentOptions = { ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME, ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME }
	)
	protected boolean testingIntegrationEnabled = ENABLE_TESTING_INTEGRATION_DEFAULT;

	/**
	 * Second level under testing integration; its dependents are the badge, line comments, summary
	 * comment, the shared limit and test gap voting.
	 */
	@ConfigExposed(
			name = ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "Enables the integration of Melnevo test gaps in merge requests.",
			dependentOptions = { ENABLE_TEST_GAP_BADGE_OPTION_NAME, ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME,
					ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME, TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME,
					ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME }
	)
	protected boolean testGapIntegrationEnabled = ENABLE_TEST_GAP_INTEGRATION_DEFAULT;

	@ConfigExposed(
			name = ENABLE_TEST_GAP_BADGE_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will add a Test Gaps Badge to the merge request."
	)
	protected boolean testGapBadgesEnabled = ENABLE_TEST_GAP_BADGE_DEFAULT;

	@ConfigExposed(
			name = ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will add a detailed comment for each method or function that "
					+ "is untested. Other constraints may have to be met before comments are added, such as pending "
					+ "build results or uploads."
	)
	protected boolean testGapLineCommentsEnabled = ENABLE_TEST_GAP_LINE_COMMENTS_DEFAULT;

	/**
	 * One limit serves two options with different meanings: for line comments, exceeding it drops
	 * all comments, while for the summary comment it only truncates the list.
	 */
	@ConfigExposed(
			name = TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "Maximum allowed number of test gap comments when annotating merge requests, in case the "
					+ "\"" + ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME
					+ "\" option or the \"" + ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME + "\" option is enabled."
					+ "For the \"" + ENABLE_TEST_GAP_LINE_COMMENTS_OPTION_NAME
					+ "\" option, if the number of test gaps exceeds the limit, no line comments will be added "
					+ "to the merge request and a warning message is displayed. As for the \""
					+ ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME
					+ "\" option, the maximum number of test gaps listed in the comment will not exceed the set limit. "
					+ "Any test gaps beyond the limit will not be explicitly displayed."
	)
	private int mergeRequestTestGapsLimit = getTestGapsLineCommentsLimitDefault();

	@ConfigExposed(
			name = ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled Melnevo will add a summarized list of the untested methods or functions "
					+ "as a merge request comment. Other constraints may have to be met before the comment is added, "
					+ "such as pending build results or uploads."
	)
	protected boolean testGapSummaryCommentEnabled = ENABLE_TEST_GAP_SUMMARY_MR_COMMENT_DEFAULT;

	/**
	 * One of three options hidden by the constructor when supportsTestRelatedVoting returns false.
	 */
	@ConfigExposed(
			name = ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the test gaps being "
					+ "present.",
			dependentOptions = { IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME }
	)
	protected boolean enableVotingForTestGaps = ENABLE_VOTING_FOR_TEST_GAPS_DEFAULT;

	@ConfigExposed(
			name = IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, test gaps in changed code are ignored and only test gaps in new "
					+ "code are considered for the vote"
	)
	protected boolean isIgnoreYellowTestGapsForVoting = IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_DEFAULT;

	@ConfigExposed(
			name = ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will vote on the merge request based on the line coverage of the "
					+ "changes. The threshold can be configured in the option \"" + LINE_COVERAGE_THRESHOLD_OPTION_NAME
					+ "\"."
	)
	protected boolean enableVotingForTestCoverage = ENABLE_VOTING_FOR_TEST_COVERAGE_DEFAULT;

	/**
	 * validate accepts 0 through 100 inclusive, so 100 passes and 101 or -1 throw;
	 * configureTriggers publishes the value as a string in the meta index.
	 */
	@ConfigExposed(
			name = LINE_COVERAGE_THRESHOLD_OPTION_NAME,
			visibility = EConfigVisibility.DEFAULT,
			changeRequiresReAnalysis = false,
			description = "The required line coverage for added and changed lines (in percent, 0-100). Merge requests "
					+ "with a lower line coverage will receive a negative vote if the \""
					+ ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME + "\" option is enabled."
	)
	protected int lineCoverageThreshold = LINE_COVERAGE_THRESHOLD_DEFAULT;

	/**
	 * Expert visibility, like the other options below, keeps this out of the default option view.
	 */
	@ConfigExposed(
			name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will only consider red findings when voting."
	)
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	@ConfigExposed(
			name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "When enabled, Melnevo will only consider red findings when commenting."
	)
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	@ConfigExposed(
			name = VOTE_REQUIRED_UPLOADS_OPTION_NAME,
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Comma separated list of external upload partitions that are expected to be present after "
					+ "a code commit to actually vote. This is used to prevent too early voting when further external "
					+ "uploads are expected."
	)
	protected String voteRequiredUploads = "";

	@ConfigExposed(
			name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME,
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Only the files that match one of these include patterns will be voted on.",
			multilineText = true)
	protected final List<String> voteIncludePatterns = new ArrayList<>();

	@ConfigExposed(
			name = VOTE_EXCLUDE_PATTERNS_OPTIONS_NAME,
			visibility = EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Files which are matched by these exclude patterns will not be voted on.",
			multilineText = true)
	protected final List<String> voteExcludePatterns = new ArrayList<>();

	/**
	 * Runs during superclass construction, so a subclass override of supportsTestRelatedVoting
	 * executes before that subclass's own fields are initialized and should return a constant.
	 */
	protected VoteSupportingGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);

		// With the base implementation returning false, the three test-related voting options are
		// hidden unless a subclass opts in.
		if (!supportsTestRelatedVoting()) {
			hideOption(ENABLE_VOTING_FOR_TEST_GAPS_OPTION_NAME);
			hideOption(IGNORE_YELLOW_TEST_GAPS_FOR_VOTING_OPTION_NAME);
			hideOption(ENABLE_VOTING_FOR_TEST_COVERAGE_OPTION_NAME);
		}
	}

	/**
	 * configureTriggers registers this class as a post-revision trigger for every analysis state.
	 */
	abstract public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass();

	/**
	 * The default must be true because the findings, testing and commit alerts switches all
	 * default to true, and validate throws if any of them is on while branching is off.
	 */
	@Override
	protected boolean branchingEnabledDefaultValue() {
		return true;
	}

	/**
	 * Called from a field initializer, so like supportsTestRelatedVoting it runs before subclass
	 * fields exist and should return a constant.
	 */
	protected int getFindingsLineCommentsLimitDefault() {
		return FINDINGS_LINE_COMMENTS_LIMIT_DEFAULT;
	}

	/**
	 * Same constraint as getFindingsLineCommentsLimitDefault; the returned value becomes the
	 * initial test gap comment limit.
	 */
	protected int getTestGapsLineCommentsLimitDefault() {
		return TEST_GAPS_LINE_COMMENTS_LIMIT_DEFAULT;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Inherited checks run first, so their exceptions take precedence over the ones thrown
		// here.
		super.validate();

		// Any one of the three switches is enough to require branch analysis; with all three off,
		// branching may stay disabled.
		if ((findingsIntegrationEnabled || testingIntegrationEnabled || commitAlertsIntegrationEnabled)
				&& !branchingEnabled) {
			throw new ConnectorValidationException(
					"Integration of findings, test gaps and commit alerts will only work if your "
							+ "branches are analyzed as well, so you should enable branch analysis!");
		}
		// Reached with an integration enabled only when branching is on; the overlap scan opens
		// every project's meta index, so it is skipped when no integration could conflict.
		if (findingsIntegrationEnabled || testingIntegrationEnabled || commitAlertsIntegrationEnabled) {
			checkForOverlappingConnectors();
		}
		// Checked last, so an out-of-range threshold is only reported once the branching and
		// overlap checks have passed.
		if (lineCoverageThreshold < 0 || lineCoverageThreshold > 100) {
			throw new ConnectorValidationException("Line Coverage Threshold must be between 0 and 100.");
		}
	}

	/**
	 * Checks whether the current connector configuration overlaps with a voting connector of another project.
	 * If another connector defines the same overlap criteria, an exception is thrown.
	 */
	private void checkForOverlappingConnectors() throws ConnectorValidationException {
		IndexLayer indexLayer = getContext().getIndexLayer();
		// Computed once before the loop and compared as a whole string against each other
		// connector's criteria.
		String overlapCriteria = getOverlapCriteria();
		try {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			// Gathers the internal ids of every project in the global project index, the current
			// one included.
			List<InternalProjectId> projectIds = CollectionUtils.map(projectIndex.getAllProjectInfos(),
					ProjectInfo::getInternalId);
			for (InternalProjectId projectId : projectIds) {
				// Without this skip, this connector's own stored criteria in its own project could
				// match and reject every revalidation.
				if (projectId.equals(getProjectId())) {
					// skip the current project
					continue;
				}
				checkForOverlappingConnectors(indexLayer, projectId, overlapCriteria);
			}
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and project configuration failures surface as validation failures, so a
			// broken index blocks saving instead of passing silently.
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Checks the current connector configuration against the connectors of the given project.
	 * If any connector there with the same merge request integration enabled has the same overlap criteria,
	 * this is considered an overlap of the commenting and voting functionality.
	 */
	private void checkForOverlappingConnectors(IndexLayer indexLayer, InternalProjectId projectId,
											   String overlapCriteria)
			throws StorageException, ConnectorValidationException {
		// Each project has its own storage system; its meta index holds both the project
		// configuration and the cached overlap criteria read below.
		MetaIndex projectMetaIndex = indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class,
				null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// Drops connectors that are not voting connectors or have every integration switched
			// off.
			if (!hasMergeRequestIntegrationEnabled(connectorConfiguration)) {
				continue;
			}
			// Example: this connector enables only findings and the other only testing, so the
			// other is skipped even if it targets the same repository.
			if (!isSameMergeRequestIntegrationEnabled(connectorConfiguration)) {
				// only the same integration enabled in another project counts as an overlap
				continue;
			}
			// Criteria are fetched only after both filters pass, since a cache miss means loading
			// the whole connector.
			Optional<String> connectorOverlapCriteria =
					determineOverlapCriteria(connectorConfiguration, projectId, projectMetaIndex);
			// Exact string equality; an empty result never matches, and the first match stops the
			// scan with only that project named.
			if (connectorOverlapCriteria.isPresent() && overlapCriteria.equals(connectorOverlapCriteria.get())) {
				throw new ConnectorValidationException(
						"The project '" + projectConfiguration.getName() + "' already contains a connector that is " +
								"configured to vote on the same repository as this connector. This is not supported, " +
								"please make sure that only one voting connector is configured for any repository in " +
								"any other project.");
			}
		}
	}

	/**
	 * Whether the given connector configuration belongs to a voting connector and enables any of the merge request
	 * integrations.
	 */
	public static boolean hasMergeRequestIntegrationEnabled(
			ConnectorConfiguration connectorConfiguration) {
		// isVotingConnector only checks that one of the three option values is non-null, so a
		// configuration carrying those options with all of them false passes the first test and is
		// excluded by the second.
		return isVotingConnector(connectorConfiguration)
				&& CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connectorConfiguration);
	}

	/** Whether the given connector configuration is defined for a voting capable connector. */
	private static boolean isVotingConnector(ConnectorConfiguration connectorConfiguration) {
		// Voting connectors are identified by having some MR integration options, even if all are disabled
		return connectorConfiguration.getOptionValue(ENABLE_FINDINGS_INTEGRATION_OPTION_NAME) != null
				|| connectorConfiguration.getOptionValue(ENABLE_TESTING_INTEGRATION_OPTION_NAME) != null
				|| connectorConfiguration.getOptionValue(ENABLE_COMMIT_ALERTS_INTEGRATION_OPTION_NAME) != null;
	}

	/**
	 * True only when at least one integration is enabled on both sides; each pairing compares the
	 * other connector's stored switch with this instance's field of the same kind.
	 */
	private boolean isSameMergeRequestIntegrationEnabled(
			ConnectorConfiguration connectorConfiguration) {
		return (CcpIntegrationFeatureEnablements.isFindingsIntegrationEnabled(connectorConfiguration) &&
				this.findingsIntegrationEnabled)
				|| (CcpIntegrationFeatureEnablements.isTestingIntegrationEnabled(connectorConfiguration) &&
				this.testingIntegrationEnabled)
				|| (CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(connectorConfiguration) &&
				this.commitAlertsIntegrationEnabled);
	}

	/**
	 * Works as a read-through cache keyed by the connector's identifier in the other project's
	 * meta index.
	 */
	private Optional<String> determineOverlapCriteria(ConnectorConfiguration connectorConfiguration,
													  InternalProjectId projectId,
													  MetaIndex projectMetaIndex)
			throws StorageException {
		String metaIndexKey = getConnectorOverlapCriteriaKey(connectorConfiguration.getIdentifier());
		Optional<String> overlapValue = projectMetaIndex.getStringValue(metaIndexKey);
		// A stored value is returned as is, even if that connector's settings have changed since
		// it was written.
		if (overlapValue.isPresent()) {
			return overlapValue;
		}

		// if no criteria are stored in the meta index, load the connector to compute them and store them there for
		// the next time
		try {
			// On a cache miss the other connector is instantiated from its stored configuration in
			// the context of its own project.
			ConnectorDescriptorBase connectorDescriptor =
					ConnectorUtils.loadConnector(connectorConfiguration, getContext(), projectId);
			// Connectors of any other descriptor type produce no criteria and so can never be
			// reported as overlapping.
			if (connectorDescriptor instanceof VoteSupportingGitRepositoryConnectorDescriptorBase) {
				VoteSupportingGitRepositoryConnectorDescriptorBase others =
						(VoteSupportingGitRepositoryConnectorDescriptorBase) connectorDescriptor;
				String overlapCriteria = others.getOverlapCriteria();
				// Writing the computed string back means the next validation finds it at the
				// lookup above without loading the connector again.
				projectMetaIndex.setStringValue(metaIndexKey, overlapCriteria);
				return Optional.of(overlapCriteria);
			}
		} catch (ProjectConfigurationException exception) {
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Describes the criteria by which two connector configurations are judged overlapping: the connector type, the
	 * repository URI, the code include patterns and the branch include and exclude patterns.
	 */
	protected String getOverlapCriteria() throws ConnectorValidationException {
		// The simple class name makes connectors of different subclasses never match even on the
		// same repository URI, and sorting the pattern lists makes entries like [b, a] and [a, b]
		// produce the same text.
		return "type: " + this.getClass().getSimpleName() + "\n" +
				"repositoryUri: " + getRepositoryUri() + "\n" +
				"codeIncludePatterns: " + CollectionUtils.sort(codeIncludePatterns) + "\n" +
				"branchIncludePatterns: " + CollectionUtils.sort(branchIncludePatterns) + "\n" +
				"branchExcludePatterns: " + CollectionUtils.sort(branchExcludePatterns);
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		// Superclass indices are created first; the merge request indices below are added on top.
		super.configureIndices(indexCreator);

		// Created without a guard, unlike the two merge request indices, which are skipped when
		// already created.
		indexCreator.createProjectIndex(VotingRecordIndex.class);
		// The isProjectIndexAlreadyCreated checks keep a merge request index that already exists
		// from being created a second time.
		if (!indexCreator.isProjectIndexAlreadyCreated(MergeRequestIndex.class)) {
			indexCreator.createProjectIndex(MergeRequestIndex.class);
		}
		if (!indexCreator.isProjectIndexAlreadyCreated(MergeRequestDeltaIndex.class)) {
			indexCreator.createProjectIndex(MergeRequestDeltaIndex.class);
		}
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Superclass triggers are registered before the annotation trigger and meta index values
		// added here.
		super.configureTriggers(triggerCreator);

		// The trigger is attached for every analysis state, not only those in
		// VOTING_OR_COMMENTING_RELEVANT_STATES.
		for (EAnalysisState state : EAnalysisState.values()) {
			triggerCreator.addPostRevisionAnalysisTrigger(state, getMergeRequestAnnotationTriggerClass());
		}
		// Stores this connector's criteria under the same key pattern that
		// determineOverlapCriteria reads, so other projects' validations find it without loading
		// this connector.
		triggerCreator.addMetaIndexStringValue(
				getConnectorOverlapCriteriaKey(repositoryIdentifier), getOverlapCriteria());

		// Example: identifier "repo1" with the default threshold stores "60" under
		// "changed-lines-coverage-threshold-repo1".
		triggerCreator.addMetaIndexStringValue(
				getLineCoverageThresholdKey(repositoryIdentifier), String.valueOf(lineCoverageThreshold));
	}

	/**
	 * Public so code outside this class can build the same key to read the threshold written in
	 * configureTriggers.
	 */
	public static String getLineCoverageThresholdKey(String repositoryIdentifier) {
		return "changed-lines-coverage-threshold-" + repositoryIdentifier;
	}

	/**
	 * Private; both the writer in configureTriggers and the reader in determineOverlapCriteria go
	 * through it, so the two keys always match in format.
	 */
	private static String getConnectorOverlapCriteriaKey(String repositoryIdentifier) {
		return "connector-overlap-" + repositoryIdentifier;
	}

	/**
	 * The constructor reads this to decide whether the test gap and test coverage voting options
	 * are shown.
	 */
	protected boolean supportsTestRelatedVoting() {
		return false;
	}
}
