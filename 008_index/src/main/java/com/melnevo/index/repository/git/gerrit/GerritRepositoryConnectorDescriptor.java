/*
 * Describes how a Gerrit repository is connected: the configured options become step parameters of
 * the connection steps, the repository URI is the server URI with the project path appended, and a
 * finding blacklist trigger is built from the voting and comment settings. Before use, the project
 * name is normalized in initInternal, and validateRemoteRepository checks that the project exists
 * by querying the Gerrit REST API. The parameter names used for the step parameters are the
 * constants declared on GerritRepositoryConnector, so both classes must agree on them.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Specifies how Melnevo should fetch data from Gerrit repositories.
 * 
 */
@ConnectorDescriptor
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/**
	 * Parameter name under which the vote include patterns are passed to the finding blacklist
	 * trigger.
	 */
	static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";

	/**
	 * Parameter name under which the vote exclude patterns are passed to the finding blacklist
	 * trigger.
	 */
	static final String VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME = "vote-excludes";

	/** The parameter for the review label. */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/** Parameter for the findings voting trigger */
	public static final String ENABLE_VOTING_PARAMETER = "enable-voting";

	/** Parameter for the findings detailedLineComments */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/** Parameter for the findings commentAggregation */
	public static final String COMMENT_AGGREGATION_ENABLED_PARAMETER = "comment-aggregation";

	/** Parameter for the ignoring yellow findings for comments */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";

	/** Parameter for the ignoring yellow findings for votes */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/** The option name for the Gerrit project this connector analyzes. */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/** The standard Gerrit label for review values. */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/** The option name for the review label. */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** The minimum creation date option name. */
	public static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";

	/**
	 * Display name of the option that switches on fetching of merged changes.
	 */
	private static final String FETCH_MERGED_CHANGES_OPTION_NAME = "Fetch Merged Changes";

	/** The option name for the authentication mode. */
	public static final String AUTHENTICATION_MODE_OPTION_NAME = "Authentication Mode";

	/** The Gerrit project to analyze. */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analyzed", required = true)
	private String project;

	/**
	 * The timeout used when using the REST-API to retrieve data from Gerrit
	 */
	@ConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout used for reading data from Gerrit.")
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	private Duration readTimeout = Duration.ofMinutes(6);

	/**
	 * The mode to use for HTTP authentication when talking to Gerrit. This can for
	 * example be used to switch the Basic Auth Mode if the current one does not
	 * work. Defaults to {@link ERestClientAuthenticationMode#BASIC}.
	 */
	@ConfigExposed(name = AUTHENTICATION_MODE_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * The review label used to upload results to Gerrit. This is by default,
	 * {@value #REVIEW_LABEL_DEFAULT}
	 */
	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/**
	 * This is the date of the first created change from the creation of the pipe.
	 * Each change after that date will be fetched for the first analysis run.
	 */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is set, the first analysis run will only consider open changes created after the given date. Changes that have been closed before the time of the first analysis run will be discarded completely.")
	private String minimumCreationDate;

	/**
	 * If set, merged change lists are also fetched.
	 */
	@ConfigExposed(name = FETCH_MERGED_CHANGES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is set, merged changes are also fetched.")
	private boolean fetchMergedChanges;

	/** Constructor */
	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT);
		// Options are exposed first so that the inherited options hidden below by their display
		// names are already registered.
		autoExpose();
		hideOption("Enable Findings Badges");
		hideOption("Skip Voting on merge requests without relevant changes");
		hideOption("Enable Test Gap Badges");
		hideOption("Add Detailed Line Comments for Test Gaps");
		hideOption("Add Test Gaps Summary in a Single Comment");
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		// Step class that retrieves Gerrit changes.
		return GerritChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return GerritChangePersister.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// The detour through the raw Class type lets the compiler accept a cast it would reject as
		// a direct cast; the unchecked and rawtypes warnings this causes are suppressed.
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) GerritContentUpdater.class;
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// These keys match the @StepParameter names on GerritRepositoryConnector, which reads the
		// values back into its fields.
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.GERRIT_PROJECT_PARAMETER, project);
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.READ_TIMEOUT_PARAMETER, readTimeout);
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.FETCH_MERGED_CHANGES, fetchMergedChanges);

		// The minimum date is not set directly: setRevisionParameter receives the option display
		// name, the step parameter name and the raw value, together with the trigger creator.
		setRevisionParameter(MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME,
				GerritRepositoryConnector.MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER, minimumCreationDate,
				triggerBuilder, triggerCreator);

		// The base class adds its own parameters after the Gerrit-specific ones.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	@Override
	protected void initInternal() {
		// Adds one "a/" when the name starts with "a/" (any case) but not with "a/a/": "a/foo"
		// becomes "a/a/foo", "A/foo" becomes "a/A/foo", and "a/a/foo" and "foo" stay unchanged.
		// This runs before the base initialization, so that step already sees the adjusted name.
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			project = "a/" + project;
		}

		super.initInternal();
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Joins the non-empty parts with slashes. The base is getRepositoryUri(), which already
		// ends with the project path. The {commitId} placeholder is left in the template.
		return concatenateNonEmptyWithSlash(getRepositoryUri().toString(), "plugins/gitiles", project, "+/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits inside a change use the same gitiles link as plain commits.
		return getCommitLinkTemplate();
	}

	@Override
	protected void validateRemoteRepository(URI repositoryUri) throws RepositoryException, ConnectorValidationException {
		// Checked before the REST lookup so that an empty name fails without a network call.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}

		if (!existsProject()) {
			throw new ConnectorValidationException("The specified project '" + project
					+ "' is not a valid Gerrit project");
		}

		// The generic Git checks run only after the project is known to exist.
		super.validateRemoteRepository(repositoryUri);
	}

	/** Checks whether the specified project exist on the remote machine. */
	private boolean existsProject() throws ConnectorValidationException {
		// A new REST client is built on each call from the account's URI and credentials, using
		// the configured read timeout and authentication mode.
		ExternalAccount externalAccount = resolveExternalAccount();

		GerritRestClient gerritRestClient = new GerritRestClient(externalAccount.uri, externalAccount.username,
				externalAccount.password, Collections.emptyList(), readTimeout, authenticationMode);

		// Scans every project returned by the server and stops at the first match. Before
		// comparing, one leading "a/" is stripped and the rest is escaped as a single URL path
		// segment, so "team/app" is compared as "team%2Fapp". If nothing matches, the result is
		// false.
		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			if (projectInfo.getId().equals(
					UrlEscapers.urlPathSegmentEscaper().escape(org.solmerio.lib.commons.string.StringUtils
							.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		return false;
	}

	/** Configures the black listing trigger for the connector. */
	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The base triggers are set up first, then the Gerrit finding blacklist trigger is added.
		super.configureTriggers(triggerCreator);

		TriggerBuilder blackListFindingTriggerBuilder = buildTrigger();
		// Replaces the "commit-tree-placeholder" index name with the commit tree index of this
		// connector's repository.
		blackListFindingTriggerBuilder.resolveIndexNamePlaceholder("commit-tree-placeholder",
				CommitTreeIndex.getIndexNameForRepository(connectorIdentifier));

		// Checks the simple trigger name first so that an already created blacklist trigger is not
		// created a second time.
		if (!triggerCreator.isTriggerAlreadyCreated(blackListFindingTriggerBuilder.getSimpleTriggerName())) {
			triggerCreator.createTrigger(blackListFindingTriggerBuilder);
		}
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GerritAnalysisResultUploadTrigger.class;
	}

	/** Builds the finding blacklist trigger with the voting and comment settings. */
	private TriggerBuilder buildTrigger() {
		// The trigger is marked for parallel execution.
		TriggerBuilder trigger = new TriggerBuilder(GerritFindingBlacklistTrigger.class, ETriggerConcurrency.PARALLEL);

		trigger.setTriggerParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				ignoreYellowFindingsForVotesEnabled);
		trigger.setTriggerParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				ignoreYellowFindingsForCommentsEnabled);
		// Voting and detailed line comments are also tied to findingsIntegrationEnabled: with
		// voting on but integration off, false is passed. The ignore-yellow flags and comment
		// aggregation are passed unchanged.
		trigger.setTriggerParameter(ENABLE_VOTING_PARAMETER, findingsIntegrationEnabled && findingsVotingEnabled);
		trigger.setTriggerParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER,
				findingsIntegrationEnabled && findingsDetailedLineCommentsEnabled);
		trigger.setTriggerParameter(COMMENT_AGGREGATION_ENABLED_PARAMETER, commentAggregationEnabled);
		trigger.setTriggerParameter(REVIEW_LABEL_PARAMETER, reviewLabel);
		// The authentication mode and the pattern lists are wrapped with ITriggerParameter.of,
		// while the other values are passed as they are.
		trigger.setTriggerParameter(GerritRepositoryConnector.AUTHENTICATION_MODE_PARAMETER,
				ITriggerParameter.of(authenticationMode));
		trigger.setTriggerParameter("account-identifier", getAccountIdentifier());
		trigger.setTriggerParameter(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, ITriggerParameter.of(voteIncludePatterns));
		trigger.setTriggerParameter(VOTE_EXCLUDE_PATTERNS_PARAMETER_NAME, ITriggerParameter.of(voteExcludePatterns));

		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// After the base checks, the minimum creation date must be valid as a date or as a
		// revision.
		validateRevisionOrDate(minimumCreationDate, GerritRepositoryConnector.MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER);
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			// Both parts get a trailing slash before resolve. A base ending in ".../r" becomes
			// ".../r/", and resolving "team/app/" against it gives ".../r/team/app/". Without the
			// added slash on the base, resolution would replace the "r" segment instead of
			// appending to it.
			return new URI(
					org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(super.getRepositoryUri().toString(), "/"))
							.resolve(org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(project, "/"));
		} catch (URISyntaxException e) {
			// The message rebuilds the slash-terminated base URI so that it shows exactly the
			// value that failed to resolve.
			throw new ConnectorValidationException("Could not resolve repository URI " + org.solmerio.lib.commons.string.StringUtils
					.ensureEndsWith(super.getRepositoryUri().toString(), "/") + " and project " + project, e);
		}
	}

	/** Returns the Gerrit project name. */
	public String getGerritProjectName() {
		// After initInternal this may carry an added "a/" prefix.
		return project;
	}

	/** Returns the Gerrit project name. */
	public static String getGerritProjectName(ConnectorConfiguration connectorConfiguration) {
		// Reads the raw option value by its display name, so the "a/" normalization from
		// initInternal is not applied here.
		return connectorConfiguration.getOptionValue(GERRIT_PROJECT_NAME);
	}

	/** Set project name. */
	@VisibleForTesting
	public void setGerritProjectName(String projectName) {
		// Stores the name as given, with no "a/" normalization.
		this.project = projectName;
	}

}
