/*
 * Describes a GitHub repository connector whose exposed options are the server URL, an optional
 * status context identifier and metric badge settings. Credential resolution parses repositoryName
 * as owner/name, opens the global installation, server option and access token indices, and finds
 * the app installation for the owner. It then lists that installation's repositories to get the
 * clone URL and a token, and checks collaborator access and server version. The server URL and
 * computed context identifier also feed the commit link templates and the trigger parameters
 * handed to the GitHub-specific analysis steps that this descriptor names.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.GitHubRepositoryConnectorUrl;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;

@ConnectorDescriptor
public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** We only use the GitHub app, so there is no single account to base this on. */
	private static final String ACCOUNT_IDENTIFIER = "unused-dummy";

	public static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";

	public static final String CONTEXT_IDENTIFIER_DEFAULT = "Melnevo";

	public static final String DEFAULT_GITHUB_URL = "https://github.com/";
	public static final String GITHUB_SERVER_URL_FIELD_NAME = "gitHubServerUrl";

	/**
	 * Read through url() in link templates, installation lookup and trigger parameters, so it must
	 * be set before any of these run.
	 */
	@ConfigExposed(name = "GitHub Server URL", description = "The URL the GitHub instance is reachable at.")
	private GitHubRepositoryConnectorUrl gitHubServerUrl;

	/**
	 * Raw option value; getContextIdentifier and the synchronizer parameters use the computed
	 * form, while getOverlapCriteria uses this raw value.
	 */
	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME,
			description = "Optional context identifier used for uploading the status to GitHub." +
					" The status always begins with 'Melnevo'," +
					" but an additional identifier can be set here if multiple projects should vote for the same GitHub repository." +
					" The resulting status will be displayed as 'Melnevo (_context identifier_)'",
			visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private String contextIdentifier;

	@ConfigExposed(name = "Badges for Metrics",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Metrics which should be tracked in merge requests via badges.")
	protected MetricBadgesConfiguration metricThresholdBadges = new MetricBadgesConfiguration();

	@ConfigExposed(name = "Badges for Metric Groups",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "Metrics which should be included in a summarized badge for their group in merge requests.")
	protected MetricBadgesConfiguration metricThresholdGroupBadges = new MetricBadgesConfiguration();

	/**
	 * resolveExternalCredentials reads through this memoized supplier instead of calling
	 * doResolveExternalCredentials directly.
	 */
	private final SupplierWithException<ExternalCredentials, ConnectorValidationException> resolvedExternalCredentials =
			SupplierWithException.memoize(this::doResolveExternalCredentials);

	public static final String GITHUB_SERVER_URL_PARAMETER = "github-url";
	public static final String CONTEXT_IDENTIFIER_PARAMETER = "context-identifier";

	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The check run index is created per project, after the base class has created its own
		// indices.
		indexCreator.createProjectIndex(GitHubCheckRunIndex.class);
	}

	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// The {commitId} placeholder stays literal in the returned template.
		return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryName, "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() {
		// Same server URL and repository name as the commit template, with both {mergeRequestId}
		// and {commitId} left as placeholders.
		return concatenateNonEmptyWithSlash(gitHubServerUrl.url(), repositoryName, "pull/{mergeRequestId}/commits" +
				"/{commitId}");
	}

	public String getContextIdentifier() {
		return computeContextIdentifier(contextIdentifier);
	}

	@Override
	public String getAccountIdentifier() {
		return ACCOUNT_IDENTIFIER;
	}

	@Override
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		return resolvedExternalCredentials.get();
	}

	private ExternalCredentials doResolveExternalCredentials() throws ConnectorValidationException {
		// repositoryName must have the form owner/name, such as "org/repo"; a null result is
		// turned into a validation error before any index is opened.
		RepositoryId repositoryId = RepositoryId.createFromId(repositoryName);
		if (repositoryId == null) {
			throw new ConnectorValidationException(
					"Invalid repository name. Expected name cannot be empty and must contain a slash!");
		}

		// For "org/repo" this gives "org", the account that the app installation is looked up for.
		String organizationOrUser = repositoryId.getOwner();

		try {
			GitHubInstallationIndex githubInstallationIndex = getContext()
					.getGlobalStorageSystem()
					.openGlobalIndex(GitHubInstallationIndex.class);

			ServerOptionIndex serverOptionIndex = getContext()
					.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class);

			AccessTokenIndex accessTokenIndex = getContext()
					.getGlobalStorageSystem()
					.openGlobalIndex(AccessTokenIndex.class);

			// Installation lookup and application description both take the configured server URL,
			// so the same owner on another GitHub server resolves separately.
			long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser,
					gitHubServerUrl.url(), repositoryName, githubInstallationIndex, serverOptionIndex,
					accessTokenIndex, ConnectorValidationException::new, LOGGER);

			var applicationDescription =
					GitHubClientHelper.getGitHubApplicationDescriptionForUser(organizationOrUser,
							gitHubServerUrl.url(),
							installationId, githubInstallationIndex, serverOptionIndex, ConnectorValidationException::new);

			var client = new GitHubAppClient(applicationDescription, accessTokenIndex, LOGGER);

			// The client built from the application description is used both to list repositories
			// and to obtain the installation token.
			return prepareRepositoryInfoAndValidateUser(applicationDescription, client, repositoryId, installationId);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private ExternalCredentials prepareRepositoryInfoAndValidateUser(GitHubApplicationDescription applicationDescription,
																	 GitHubAppClient client,
																	 RepositoryId repositoryId, Long installationId)
			throws ConnectorValidationException, ServiceCallException, StorageException {
		// The repository must be among those the installation can access; an absent entry gives
		// one error covering both a missing repository and a denied one.
		InstallationRepository repository = client.getInstallationRepositories(
						installationId)
				.getRepositoryByFullName(repositoryName)
				.orElseThrow(() -> new ConnectorValidationException(
						"Repository " + repositoryId + " not found." +
								" This either does not exist or the installation is not allowed to access the repository."));

		// The clone URL comes from GitHub rather than from configuration, and the installation
		// token is stored as the password.
		ExternalCredentials credentials = new ExternalCredentials(ACCOUNT_IDENTIFIER, repository.getCloneUrl(),
				"x-access-token", client.getOrCreateInstallationToken(installationId));
		// Both checks run after the token exists because they authenticate with it; if either
		// throws, no credentials are returned.
		AppBasedGithubConnectorValidationUtils
				.checkUserIsCollaborator(applicationDescription, credentials.password, repositoryId, getContext(),
						LOGGER);
		AppBasedGithubConnectorValidationUtils
				.checkServerVersion(applicationDescription, credentials.password,
						GitRepositoryManagementConnectorDescriptorBase::isOutdatedServerVersion, LOGGER);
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
		// Null concatenates as "null", so an unset identifier and one set to "ci" give different
		// criteria, letting two projects vote on one repository under distinct contexts.
		return super.getOverlapCriteria() + "\n" + "contextIdentifier: " + contextIdentifier;
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder,
									   ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setCommonParameters(triggerBuilder, triggerCreator);
		// Same name as the connector's repository-path step parameter, which createConnection
		// later parses as a URI.
		triggerBuilder.setTriggerParameter("repository-path", getRepositoryUri().toString());
		triggerBuilder.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Synchronizers get the server URL and the computed status name before the base class adds
		// its parameters.
		trigger.setTriggerParameter(GITHUB_SERVER_URL_PARAMETER, gitHubServerUrl.url());
		// The computed form ("Melnevo" or "Melnevo (x)") is passed on, not the raw option, so
		// synchronizers see the same status name as getContextIdentifier.
		trigger.setTriggerParameter(CONTEXT_IDENTIFIER_PARAMETER, computeContextIdentifier(contextIdentifier));
		super.setPullRequestSynchronizerParameters(trigger);
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return GitHubContentUpdater.class;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return GitHubMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitHubMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected boolean requiresBuildCompleteness() {
		// Returning true here and in supportsTestRelatedVoting turns both base class features on
		// for GitHub.
		return true;
	}

	@Override
	protected boolean supportsTestRelatedVoting() {
		return true;
	}

	/**
	 * Null or empty gives "Melnevo"; "ci" gives "Melnevo (ci)". The result is the status
	 * context name shown on GitHub.
	 */
	public static String computeContextIdentifier(String contextIdentifier) {
		// The fixed prefix stays in every result, so distinct identifiers only ever append a
		// parenthesised suffix to it.
		if (StringUtils.isEmpty(contextIdentifier)) {
			return CONTEXT_IDENTIFIER_DEFAULT;
		}
		return "%s (%s)".formatted(CONTEXT_IDENTIFIER_DEFAULT, contextIdentifier);
	}

}
