package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitlab.data.EAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

@SuppressWarnings({"unused", "RedundantSuppression"})
@ConnectorDescriptor
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The legacy base endpoint for servicing webhooks from GitLab. */
	public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

	/** The base endpoint for servicing webhooks from GitLab. */
	public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

	/**
	 * Internal GitLab ID representing the user holding the CI token.
	 */
	static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	/** GitLab's build completeness option. */
	@ExposeConnectorModule
	private final BuildCompletenessConnectorModule buildCompletenessModule = new BuildCompletenessConnectorModule();

	/** GitLab's metric badges options. */
	@ExposeConnectorModule
	private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB, LOGGER);

		// This is set after super() so it overrides whatever default the base class assigns.
		this.defaultBranchName = "main";

		hideOption("Enable Voting for Findings");

		autoExpose();
	}

	private GitLabClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = resolveExternalAccount();
		// super.getRepositoryUri() is used here because the overridden getRepositoryUri() calls
		// getClient(), and calling it here would recurse without end.
		return new GitLabClient(super.getRepositoryUri().toString(), credentials.password, LOGGER);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Empty parts are dropped, so an empty repository path still gives a single slash between
		// the base URL and "commit/{commitId}".
		return concatenateNonEmptyWithSlash(
				/* base url */ super.getRepositoryUri().toString(),
				repositoryPath,
				/* path extension */ "commit/{commitId}"
		);
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(
				/* base url */ super.getRepositoryUri().toString(),
				repositoryPath,
				/* path extension */ "merge_requests/{mergeRequestId}/diffs?commit_id={commitId}"
		);
	}

	/**
	 * Resolves the repository URI of the GitLab project.
	 * <p>
	 * If an SSH private key is configured (via {@code "privateKeyId"}), the SSH URI
	 * is transformed via {@link GitUtils#rewriteGitAtUrl(String)}.
	 * <p>
	 * If the server URI is {@code localhost} and the project URI does not already
	 * start with the server URI, but uses {@code http}, the host of the
	 * project URI will be replaced with {@code localhost}.
	 *
	 * @return The resolved repository URI of the GitLab project.
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			// This resolves the URI with a live call to the GitLab server, so it needs valid
			// credentials and network access. A failed call is reported as a validation error.
			return resolveProjectUri(getClient().getProject(getRepositoryPath()), super.getRepositoryUri(),
					getPrivateKeyId()
			);
		} catch (ServiceCallException e) {
			throw GitLabConnectorErrorHandler.toValidationException(e,
					"acquire the repository URL for repository " + getRepositoryPath());
		}
	}

	/**
	 * Returns the external credentials for this GitLab repository connector.
	 */
	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// Only the user name is replaced. Account name, URI and token are kept, and the token is
		// sent under the fixed CI user name.
		ExternalAccount credentials = super.resolveExternalAccount();
		return new ExternalAccount(
				credentials.accountName,
				credentials.uri,
				GITLAB_TOKEN_USER_NAME,
				credentials.password
		);
	}

	/**
	 * Resolves the repository URI of the given GitLab project based on the server
	 * URI and privateKeyId. This is only visible to allow unit testing without
	 * relying on a real GitLab server. Do not rely on this as it is part of the
	 * private API of this connector.
	 */
	@VisibleForTesting
	static URI resolveProjectUri(GitLabProject project, URI serverUri, @Nullable String sshKeyId) {
		URI projectUri = project.getHttpUriToRepo();

		// The SSH URI replaces the HTTP one whenever a key id is set. A null key id and an empty
		// one both keep the HTTP URI.
		if (!StringUtils.isEmpty(sshKeyId)) {
			projectUri = URI.create(GitUtils.rewriteGitAtUrl(project.getSshUriToRepo()));
		}

		// Point non-localhost http project URIs to localhost if the server is accessed via localhost
		if (serverUri.getHost().equals("localhost") && !projectUri.toString().startsWith(serverUri.toString()) &&
				projectUri.getScheme().equals("http")) {
			projectUri = UriBuilder.fromUri(projectUri).host("localhost").build();
		}
		return projectUri;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		if (!disableAutomaticWebhookCreation) {
			try {
				// Required for creating webhooks
				if (getClient().getProjectAccessLevel(getRepositoryPath()).compareTo(EAccessLevel.MAINTAINER) < 0) {
					throw new ConnectorValidationException(
							"The configured GitLab user must have at least 'Maintainer' access level on this repository to configure the web hooks.\n" +
									"You can either:\n" +
									"- Grant the configured GitLab user the required permissions.\n" +
									"- Proceed now by selecting the 'Disable automatic webhook creation' expert option and setting up webhooks manually later.\n" +
									"See our documentation for instructions.");
				}
			} catch (ServiceCallException e) {
				throw GitLabConnectorErrorHandler.toValidationException(e, "check the project access level");
			}
		}
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {

		var legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
		GitLabClient client = getClient();
		var hooks = client.listProjectHooks(getRepositoryPath());
		// Hooks that still point at the legacy endpoint are moved to the current URL in place
		// rather than duplicated. A legacy hook only counts if it signals both push and merge
		// request events; any other legacy hook is left alone, and a new hook is created below.
		var legacyMatchingHook = hooks.stream()
				.filter(hook -> legacyUrl.equals(hook.getUrl())
						&& hook.signalsPushEvents()
						&& hook.signalsMergeRequestEvents())
				.findFirst();

		var expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;
		if (legacyMatchingHook.isPresent()) {
			client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryPath(), expectedUrl);
			return;
		}
		var matchingHook = hooks.stream()
				.filter(hook -> expectedUrl.equals(hook.getUrl())
						&& hook.signalsPushEvents()
						&& hook.signalsMergeRequestEvents())
				.findFirst();
		if (matchingHook.isPresent()) {
			var hook = matchingHook.get();
			// A current hook without build job events is updated in place, so the hook list never
			// holds two entries for the same URL. One that already has them needs no call.
			if (!hook.signalsBuildJobEvents()) {
				client.updateProjectHook(hook.getId(), getRepositoryPath(), expectedUrl);
			}
			return;
		}

		// Reached only when neither a legacy nor a current hook with push and merge request events
		// exists, so each call adds at most one hook.
		client.createProjectHook(getRepositoryPath(), expectedUrl);
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return GitLabContentUpdater.class;
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return GitLabChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return GitLabChangePersister.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return GitLabMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		super.setPullRequestSynchronizerParameters(trigger);

		buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
	}

	@Override
	protected Duration getPullRequestSynchronizerPollingInterval() {
		// The polling interval for merge requests may be changed by the build completeness module,
		// so this value is not always mergeRequestPollingInterval.
		return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
	}

	@Override protected boolean supportsCloningViaSsh() {
		return true;
	}

	@Override
	protected boolean getTestCoverageBadgeDefault() {
		return true;
	}

	@Override
	protected boolean supportsTestCoverageBadge() {
		return true;
	}

	@TestOnly
	protected MetricBadgesConnectorModule getMetricBadgesModule() {
		return metricBadgesModule;
	}
}
