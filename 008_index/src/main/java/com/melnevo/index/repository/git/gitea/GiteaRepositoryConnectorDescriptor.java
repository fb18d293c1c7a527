/*
 * Describes a Gitea repository connector to the analysis configuration: it names the
 * Gitea-specific analysis step classes and builds commit link templates from the repository URI
 * and path. It resolves the clone URL through the Gitea API, makes sure a push/pull-request
 * webhook exists, and checks repository permissions during validation. A fresh GiteaClient is
 * built from the resolved external account for each API use, so no client state is shared between
 * calls.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitea.data.GiteaRepositoryPermissions;
import com.melnevo.index.repository.git.gitea.data.GiteaWebhook;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Handles creation of repository descriptors and URL templates for web front ends
 */
@ConnectorDescriptor
public class GiteaRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Shared by the base class and every GiteaClient this descriptor creates.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Path where the web hooks are attached to Gitea requests */
	public static final String GITEA_WEBHOOK_ENDPOINT = "api/gitea/web-hook";

	public GiteaRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITEA, LOGGER);

		// Assigned after the super constructor so it replaces whatever default the base class set
		// up.
		defaultBranchName = GiteaUtils.MAIN_BRANCH;

		autoExpose();
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return GiteaMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GiteaMergeRequestAnnotationTrigger.class;
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return GiteaChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return GiteaChangePersister.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return GiteaContentUpdater.class;
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Uses the base-class repository URI, not the clone URL fetched by this class's override,
		// followed by the repository path and a {commitId} placeholder.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), getRepositoryPath(),
				"commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), getRepositoryPath(),
				"pulls/{mergeRequestId}/commits/{commitId}");
	}

	/**
	 * Must call super.getRepositoryUri(): this class's own override calls getClient, so using it
	 * here would recurse without end.
	 */
	private @NonNull GiteaClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = resolveExternalAccount();
		return new GiteaClient(super.getRepositoryUri().toString(), credentials.username, credentials.password, LOGGER);
	}

	/**
	 * Fetches the Url of the repo via the Gitea api.
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Costs one API call on every invocation; a repository without a clone URL fails with
		// ConnectorValidationException.
		return parseUri(GiteaUtils.getRepositoryCloneUrl(getClient(), repositoryPath));
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// melnevo url
		String webhookUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITEA_WEBHOOK_ENDPOINT;
		// skip hook creation, if hook exists with required event types
		String[] expectedEvents = { "push", "pull_request" };

		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier
				.fromRepositoryPath(getRepositoryPath());

		GiteaClient client = getClient();
		List<GiteaWebhook> webhooks = client.getRepositoryWebhooks(repositoryIdentifier);
		// A hook counts only if its URL is exactly equal, it is active and its events include both
		// push and pull_request. Inactive hooks and hooks with other URLs are ignored, so a new
		// hook gets added next to them.
		boolean hasMatchingHook = webhooks.stream()
				.anyMatch(webhook -> webhookUrl.equals(webhook.config().url()) && webhook.active()
						&& CollectionUtils.asHashSet(webhook.events()).containsAll(Arrays.asList(expectedEvents)));

		if (hasMatchingHook) {
			return;
		}

		// types of events the new webhooks will be subscribed to
		// "push_events" => "push"
		// "merge_requests_events" => "pull_request_only"
		String[] eventsToRegister = { "push", "pull_request_only" };

		// Reached only when no existing hook matched.
		client.createRepositoryWebhook(repositoryIdentifier, webhookUrl, eventsToRegister);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, then the path shape is checked, so a malformed path fails before
		// the permission check makes any API call.
		super.validate();

		// Ensure structure of the repository path is correct
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(getRepositoryPath(),
				ConnectorValidationException::new);

		validatePermissions();
	}

	private void validatePermissions() throws ConnectorValidationException {
		// Voting counts only when findings integration and findings voting are both enabled.
		boolean isVotingEnabled = findingsIntegrationEnabled && findingsVotingEnabled;

		// Neither feature needs extra rights in this case, so validation skips the API call
		// entirely.
		if (disableAutomaticWebhookCreation && !isVotingEnabled) {
			return;
		}

		GiteaRepositoryPermissions permissions = fetchRepositoryPermissions();
		// Admin access covers both webhook creation and voting.
		if (permissions.admin()) {
			return;
		}
		String missingPermissionMessage = "Missing permissions! Melnevo needs %1$s for %2$s. Please either disable %2$s or grant the required permissions.";

		// Webhook creation is checked first, so with both features enabled and no admin access
		// this message wins even if push is granted.
		if (!disableAutomaticWebhookCreation) {
			throw new ConnectorValidationException(
					String.format(missingPermissionMessage, "admin access to the repository", "automatic webhook creation"));
		}

		// Reached only with webhook creation disabled; for example, voting enabled with push=true
		// passes, and push=false throws.
		if (isVotingEnabled && !permissions.push()) {
			throw new ConnectorValidationException(String
					.format(missingPermissionMessage, "write access to the code of the repository", "'Voting for Findings'"));
		}
	}

	private GiteaRepositoryPermissions fetchRepositoryPermissions() throws ConnectorValidationException {
		try {
			// Besides the wrapped ServiceCallException, getClient may itself throw
			// ConnectorValidationException while resolving the account.
			return getClient().getRepository(PlatformRepositoryIdentifier.fromRepositoryPath(getRepositoryPath()))
					.permissions();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(
					"Could not fetch information about the repository to validate the required permissions.", e);
		}
	}
}
