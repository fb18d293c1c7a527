package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERT;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Descriptor for the {@link GerritRepositoryConnector}.
 */
@ConnectorDescriptor
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/**
	 * Used when project configuration is set up via melnevo.properties
	 *
	 * @see #VOTE_INCLUDE_PATTERNS_OPTION_NAME
	 */
	static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";
	/**
	 * Used when project configuration is set up via melnevo.properties
	 *
	 * @see #VOTE_EXCLUDE_PATTERNS_OPTION_NAME
	 */
	static final String VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME = "vote-excludes";

	/**
	 * Which label to include voting results under on the Gerrit change.
	 *
	 * @see #REVIEW_LABEL_OPTION_NAME
	 */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/**
	 * Whether results report summarized results, including a "+1" or "-1" score. The score will be computed
	 * depending on rules specified in Melnevo.
	 *
	 * @see #ENABLE_VOTING_OPTION_NAME
	 */
	public static final String ENABLE_VOTING_PARAMETER = "enable-voting";

	/**
	 * Whether file-specific comments should ge generated for new findings, attached to the concerned lines of code.
	 *
	 * @see #ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME
	 */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/**
	 * Whether the new findings should be aggregated to a reduced set of representative comments if more than 25% of
	 * the lines have new findings.
	 *
	 * @see #ENABLE_COMMENT_AGGREGATION_OPTION_NAME
	 */
	public static final String COMMENT_AGGREGATION_ENABLED_PARAMETER = "comment-aggregation";

	/**
	 * Whether yellow findings should be reported in line comments in the gerrit change
	 *
	 * @see #ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";

	/**
	 * Whether yellow findings should be reported in voting in the gerrit change
	 *
	 * @see #ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/**
	 * The human-readable name of the project this connector should be using.
	 */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/** @see #REVIEW_LABEL_PARAMETER  */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/**
	 * @see #REVIEW_LABEL_PARAMETER
	 */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/**
	 * This option can be used when the Gerrit project contains a lot of old changes that should be skipped and not
	 * processed in the first analysis run.
	 */
	public static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";

	/** @see GerritRepositoryConnector#FETCH_MERGED_CHANGES */
	private static final String FETCH_MERGED_CHANGES_OPTION_NAME = "Fetch Merged Changes";

	/**
	 * The {@value GerritRepositoryConnectorDescriptor#AUTHENTICATION_MODE_OPTION_NAME} option.
	 */
	public static final String AUTHENTICATION_MODE_OPTION_NAME = "Authentication Mode";

	/** @see #GERRIT_PROJECT_NAME */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT,
			description = "The Gerrit project that should be analysed")
	private String project;

	/**
	 * Gerrit-specific read timeout parameter used for REST API calls.
	 */
	@ConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/**
	 * The {@value GerritRepositoryConnectorDescriptor#AUTHENTICATION_MODE_OPTION_NAME} option.
	 *
	 * @see ERestClientAuthenticationMode
	 */
	@ConfigExposed(name = AUTHENTICATION_MODE_OPTION_NAME, visibility = EXPERT, changeRequiresReAnalysis = false,
			description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** @see #REVIEW_LABEL_OPTION_NAME */
	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EXPERT, changeRequiresReAnalysis = false,
			description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/** @see #MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, visibility = EXPERT,
			description = "If this is set, the first analysis run will only consider open changes created after the given date. "
					+ "Changes that have been closed before the time of the first analysis run will be discarded completely.")
	private String minimumCreationDate;

	/** @see #FETCH_MERGED_CHANGES_OPTION_NAME */
	@ConfigExposed(name = FETCH_MERGED_CHANGES_OPTION_NAME, visibility = EXPERT,
			description = "If this is set, merged changes are also fetched.")
	private boolean fetchMergedChanges;

	/**
	 * Creates a new descriptor instance.
	 */
	public GerritRepositoryConnectorDescriptor() {
		// Options are exposed first and then hidden, so these options are removed after they have
		// been registered.
		super(ERepositoryConnector.GERRIT);
		autoExpose();

		// Badge and voting options that are not offered for Gerrit
		hideOption("Enable Findings Badges");
		hideOption("Skip Voting on merge requests without relevant changes");

		hideOption("Enable Test Gap Badges");
		hideOption("Add Detailed Line Comments for Test Gaps");
		hideOption("Add Test Gaps Summary in a Single Comment");
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return GerritChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return GerritContentUpdater.class;
	}

	@Override
	protected void setCommonParameters(
			TriggerBuilder triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator
	) throws ProjectConfigurationException {
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.GERRIT_PROJECT_PARAMETER, project);
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.READ_TIMEOUT_PARAMETER, readTimeoutSeconds);
		// This runs before the superclass parameters are set. The date or revision is passed under
		// the connector parameter name, and the option name is used for reporting.
		setRevisionParameter(MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, GerritRepositoryConnector.MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER, minimumCreationDate, triggerBuilder, triggerCreator);
		super.setCommonParameters(triggerBuilder, triggerCreator);
	}

	@Override
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setChangeRetrieverParameters(trigger);
		// The superclass parameters are set first, so this value replaces any value the superclass
		// sets under the same name.
		trigger.setTriggerParameter(GerritRepositoryConnector.FETCH_MERGED_CHANGES, fetchMergedChanges);
	}

	@Override
	protected void initInternal() {
		// for backwards-compatibility we prefix a project with "a/" if required
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			project = "a/" + project;
		}
		super.initInternal();
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// The commit link is built as the repository URI followed by "plugins/gitiles", the
		// project and "+/{commitId}". Empty parts are skipped.
		return concatenateNonEmptyWithSlash(
				getRepositoryUri().toString(),
				"plugins/gitiles",
				project, "+/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Gerrit does not have a concept of user-specific forks similar to github.com, so
		// we can just re-use the general commit template for this
		return getCommitLinkTemplate();
	}

	@Override
	protected void validateRemoteRepository(
			URI repositoryUri) throws RepositoryException, ConnectorValidationException {
		// The project is checked here, before the superclass validation of the remote repository,
		// so a missing or unknown project is reported first.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		} else if (!existsProject()) {
			throw new ConnectorValidationException(
					"The specified project '" + project + "' is not a valid Gerrit project");
		}
		super.validateRemoteRepository(repositoryUri);
	}

	private boolean existsProject() throws ConnectorValidationException {
		// The credentials are resolved here, so checking a project needs valid credentials and
		// network access.
		ExternalCredentials externalCredentials = resolveExternalCredentials();
		GerritRestClient gerritRestClient =
				new GerritRestClient(externalCredentials.uri, externalCredentials.username,
						externalCredentials.password, Collections.emptyList(), readTimeoutSeconds, authenticationMode);
		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			// A project matches when the ID returned by Gerrit equals the configured name with one
			// leading "a/" removed and then path-segment escaped. Escaping turns a slash into
			// "%2F", so "a/team/app" is compared as "team%2Fapp". This loop fetches the full
			// project list on every check.
			if (projectInfo.getId().equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		TriggerBuilder blackListFindingTriggerBuilder = buildTrigger();
				// The commit-tree index is renamed to the repository-specific index name, so the
				// trigger reads this repository's commit tree.
				blackListFindingTriggerBuilder.renameIndex("commit-tree",
				CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
		// This trigger is created once per simple trigger name, so configuring triggers again does
		// not add a duplicate blacklist trigger.
		if (!triggerCreator.isTriggerAlreadyCreated(blackListFindingTriggerBuilder.getSimpleTriggerName())) {
			triggerCreator.createTrigger(blackListFindingTriggerBuilder);
		}
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GerritAnalysisResultUploadTrigger.class;
	}

	private TriggerBuilder buildTrigger() {
		TriggerBuilder trigger =
				new TriggerBuilder(GerritFindingBlacklistTrigger.class, ETriggerConcurrency.PARALLEL);
		trigger.setTriggerParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				ignoreYellowFindingsForVotesEnabled);
		trigger.setTriggerParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				ignoreYellowFindingsForCommentsEnabled);
		// Voting and detailed line comments are only switched on when the findings integration
		// itself is enabled. Turning the integration off disables both, whatever their own flags
		// say.
		trigger.setTriggerParameter(ENABLE_VOTING_PARAMETER, findingsIntegrationEnabled && findingsVotingEnabled);
		trigger.setTriggerParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER,
				findingsIntegrationEnabled && findingsDetailedLineCommentsEnabled);
		trigger.setTriggerParameter(COMMENT_AGGREGATION_ENABLED_PARAMETER, commentAggregationEnabled);
		trigger.setTriggerParameter(REVIEW_LABEL_PARAMETER, reviewLabel);
		// The enum and the pattern collections are wrapped with ITriggerParameter.of before they
		// are stored.
		trigger.setTriggerParameter(GerritRepositoryConnector.AUTHENTICATION_MODE_PARAMETER, ITriggerParameter.of(authenticationMode));
		trigger.setTriggerParameter("account-identifier", getAccountIdentifier());
		trigger.setTriggerParameter(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, ITriggerParameter.of(voteIncludePatterns));
		trigger.setTriggerParameter(VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME, ITriggerParameter.of(voteExcludePatterns));

		return trigger;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The superclass checks run first. The minimum creation date is then checked as either a
		// revision or a date.
		validateRevisionOrDate(minimumCreationDate, GerritRepositoryConnector.MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER);
	}

	/** {@inheritDoc} */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			return new URI(org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(super.getRepositoryUri().toString(), "/"))
					.resolve(org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(project, "/"));
		} catch (URISyntaxException e) {
			// The message rebuilds the slash-terminated base URI, so it calls
			// super.getRepositoryUri() again and may throw from that call.
			throw new ConnectorValidationException(
					"Could not resolve repository URI "
							+ org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(super.getRepositoryUri().toString(), "/")
							+ " and project " + project, e);
		}
	}

	/**
	 * Returns the user-visible name of the Gerrit project.
	 */
	public String getGerritProjectName() {
		return project;
	}

	/**
	 * Returns the user-visible name of the Gerrit project, extracted from the given project configuration.
	 */
	public static String getGerritProjectName(ConnectorConfiguration connectorConfiguration) {
		// The project name is read from the option stored under its user-visible name.
		return connectorConfiguration.getOptionValue(GERRIT_PROJECT_NAME);
	}

	/**
	 * Sets the user-visible name of the Gerrit project.
	 */
	@VisibleForTesting
	public void setGerritProjectName(String projectName) {
		project = projectName;
	}
}
