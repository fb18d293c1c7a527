/*
 * Describes the GitHub connector: its configurable server URL and context identifier, the project
 * indices it needs, the commit link templates, and the analysis step classes it wires into
 * triggers. Credentials come from a GitHub app installation. doResolveExternalAccount gets the
 * installation ID, app client and clone URL from the app-based access helper, then obtains an
 * installation token and runs the collaborator and server version checks. The resulting account is
 * cached for later calls. Trigger parameters pass the server URL, and for the merge request
 * synchronizer also the computed context identifier, on to the analysis steps.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * {@link ConnectorDescriptor} for the GitHub connector.
 */
@ConnectorDescriptor
public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The account identifier for the connector. */
	public static final String ACCOUNT_IDENTIFIER = "github";

	/**
	 * Also the ConfigExposed name of the contextIdentifier option below.
	 */
	public static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";

	/** Default context identifier. */
	public static final String CONTEXT_IDENTIFIER_DEFAULT = "Melnevo";

	/** Default URL for the GitHub server of the connector. */
	public static final String DEFAULT_GITHUB_URL = "https://github.com/";
	/**
	 * Equal to the name of the gitHubServerUrl field.
	 */
	public static final String GITHUB_SERVER_URL_FIELD_NAME = "gitHubServerUrl";

	/**
	 * The link templates, the trigger parameters and account resolution all call url() on this
	 * value directly, so it must be set before any of them runs.
	 */
	@ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.")
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	/**
	 * A null or empty value yields the plain default identifier; see computeContextIdentifier.
	 */
	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description = "Optional context identifier used for uploading the status to GitHub. The status always begins with 'Melnevo', but an additional identifier can be set here if multiple projects should vote for the same GitHub repository. The resulting status will be displayed as 'Melnevo (_context identifier_)'", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private String contextIdentifier;

	/**
	 * Besides its exposed options, this module derives the synchronizer polling interval and adds
	 * its own synchronizer trigger parameters.
	 */
	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule = new BuildCompletenessConnectorModule();

	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

	public GitHubRepositoryConnectorDescriptor() {
		// Fixes the connector type to GITHUB for the base descriptor.
		super(ERepositoryConnector.GITHUB);
		autoExpose();
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		// Adds the check run index used by the pending check run reporter and the webhook payload
		// index used by the merge request update trigger, on top of the base indices.
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(GitHubCheckRunIndex.class);
		indexCreator.createProjectIndex(GitHubWebhookPayloadIndex.class);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Joins the server URL, the repository path and a path with a {commitId} placeholder,
		// which stays in the template for later filling.
		return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryPath, "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() {
		// Like the commit template, but it also keeps a {mergeRequestId} placeholder for the pull
		// request number.
		return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryPath,
				"pull/{mergeRequestId}/commits/{commitId}");
	}

	/**
	 * Returns "Melnevo" when no identifier is configured, otherwise "Melnevo (<identifier>)".
	 */
	public String getContextIdentifier() {
		return computeContextIdentifier(contextIdentifier);
	}

	@Override
	public String getAccountIdentifier() {
		return ACCOUNT_IDENTIFIER;
	}

	/**
	 * The memoized supplier means the token request and the validation checks in
	 * doResolveExternalAccount run when the account is first requested, not on every call.
	 */
	private final SupplierWithException<ExternalAccount, ConnectorValidationException> resolvedExternalAccount = SupplierWithException
			.memoize(this::doResolveExternalAccount);

	/**
	 * The key under which both setConnectorParameters and setPullRequestSynchronizerParameters
	 * store the server URL.
	 */
	public static final String GITHUB_SERVER_URL_PARAMETER = "github-url";

	/**
	 * Used only for the synchronizer trigger, which receives the computed identifier rather than
	 * the raw option.
	 */
	public static final String CONTEXT_IDENTIFIER_PARAMETER = "context-identifier";

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return resolvedExternalAccount.get();
	}

	private ExternalAccount doResolveExternalAccount() throws ConnectorValidationException {
		// The repository path is parsed before any remote call, so a malformed path fails with
		// ConnectorValidationException before the helper is created.
		PlatformRepositoryIdentifier repositoryId = PlatformRepositoryIdentifier
				.fromRepositoryPath(repositoryPath, ConnectorValidationException::new);
		try {
			GitHubAppBasedRepositoryAccessHelper<ConnectorValidationException> repositoryAccessHelper = new GitHubAppBasedRepositoryAccessHelper<>(
					gitHubServerUrl.url(), repositoryPath, getContext().getGlobalStorageSystem(),
					ConnectorValidationException::new, LOGGER);
			// Installation ID, application description, app client and clone URL all come from the
			// same helper, which is bound to the server URL and repository path.
			long installationId = repositoryAccessHelper.getInstallationId();
			GitHubApplicationDescription applicationDescription = repositoryAccessHelper.getApplicationDescription();
			GitHubAppClient client = repositoryAccessHelper.getAppClient();
			String cloneUrl = repositoryAccessHelper.getRepositoryCloneUrl();
			return prepareRepositoryInfoAndValidateUser(applicationDescription, client,
					repositoryId, installationId, cloneUrl);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			// Storage, service and configuration failures are all rethrown as
			// ConnectorValidationException, the only checked type that the memoized supplier
			// declares.
			throw new ConnectorValidationException(e);
		}
	}

	private ExternalAccount prepareRepositoryInfoAndValidateUser(
			GitHubApplicationDescription applicationDescription, GitHubAppClient client,
			PlatformRepositoryIdentifier repositoryId, Long installationId, String cloneUrl)
			throws ConnectorValidationException, ServiceCallException, StorageException {
		// The installation token serves as the password, with the fixed user name
		// "x-access-token", and the same token is used for both checks below.
		ExternalAccount credentials = new ExternalAccount(ACCOUNT_IDENTIFIER, cloneUrl,
				"x-access-token", client.getOrCreateInstallationToken(installationId));

		// Either check can throw, and in that case no account is returned or cached.
		AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(applicationDescription,
				credentials.password, repositoryId, getContext(), LOGGER);
		AppBasedGithubConnectorValidationUtils.checkServerVersion(applicationDescription,
				credentials.password, GitRepositoryManagementConnectorDescriptorBase::isOutdatedServerVersion, LOGGER);

		return credentials;
	}

	public GitHubRepositoryConnectorUrl getGitHubServerUrl() {
		return gitHubServerUrl;
	}

	public void setGitHubServerUrl(GitHubRepositoryConnectorUrl gitHubServerUrl) {
		this.gitHubServerUrl = gitHubServerUrl;
	}

	@Override
	protected String getOverlapCriteria() throws ConnectorValidationException {
		// Two configurations for the same repository with different context identifiers give
		// different criteria strings; an unset identifier appears as the text "null".
		return super.getOverlapCriteria() + "\ncontextIdentifier: " + contextIdentifier;
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// Adds the repository URI and the server URL to the base class's trigger parameters.
		triggerBuilder.setTriggerParameter("repository-uri", getRepositoryUri().toString());

		triggerBuilder.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
	}

	/** Writes the given options to the MR synchronizer trigger builder. */
	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
		// The stored value is already formatted; for example, option "A" is passed as "Melnevo
		// (A)".
		trigger.setTriggerParameter(CONTEXT_IDENTIFIER_PARAMETER,
				computeContextIdentifier(contextIdentifier));
		// The base parameters are written after the GitHub-specific ones, and the build
		// completeness module adds its own last.
		super.setPullRequestSynchronizerParameters(trigger);
		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// The cast through the raw Class type is unchecked, so the declared bound is not verified
		// here.
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) GitHubContentUpdater.class;
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return GitHubChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return GitHubChangePersister.class;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return (Class<? extends AnalysisStepBase>) (Class) GitHubMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitHubMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// The build completeness module derives the interval from the configured merge request
		// polling interval.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}

	@Override
	protected boolean supportsTestRelatedVoting() {
		// Allows test-related voting, matching the test gap and test coverage check runs that the
		// pending reporter can post.
		return true;
	}

	/**
	 * Determines the {@link GitHubRepositoryConnectorDescriptor#getContextIdentifier()}.
	 */
	public static String computeContextIdentifier(String contextIdentifier) {
		// Null and empty input both give the default, for example "" becomes "Melnevo" and "A"
		// becomes "Melnevo (A)".
		if (StringUtils.isEmpty(contextIdentifier)) {
			return CONTEXT_IDENTIFIER_DEFAULT;
		}
		return "%s (%s)".formatted(CONTEXT_IDENTIFIER_DEFAULT, contextIdentifier);
	}

	@TestOnly
	protected MetricBadgesConnectorModule getMetricBadgesModule() {
		return metricBadgesModule;
	}
}
