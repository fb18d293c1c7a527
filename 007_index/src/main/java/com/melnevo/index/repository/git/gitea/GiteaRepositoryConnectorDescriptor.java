/*
 * Describes a Gitea-backed Git connector: it names the Gitea-specific analysis steps and triggers,
 * builds commit link templates, and talks to the Gitea REST API through a GiteaClient that is
 * built anew from the resolved credentials on each use. The repository URI it reports is the clone
 * URL that Gitea returns, while the superclass URI serves as the server address for the client and
 * for links. ensureHookIsConfigured registers a webhook only when no matching active one exists.
 * validate checks the repository name format and, unless the features needing extra rights are
 * off, that the credentials carry enough repository permissions.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@ConnectorDescriptor
public class GiteaRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/** Endpoint under which the web-hook receiver is available to receive push notifications from Gitea. */
	public static final String GITEA_WEBHOOK_ENDPOINT = "api/gitea/web-hook";


	public GiteaRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITEA, LOGGER);

		// Without an explicit branch, the connector assumes Gitea's "main".
		this.defaultBranchName = GiteaUtils.MAIN_BRANCH;

		autoExpose();
	}


	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The cast through the raw Class type bypasses generic checking; it is unchecked, so
		// nothing here verifies that the class extends AnalysisStepBase.
		return (Class<? extends AnalysisStepBase>) (Class) GiteaMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GiteaMergeRequestAnnotationTrigger.class;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return GiteaChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return GiteaContentUpdater.class;
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Uses the superclass URI rather than the overridden clone URL, so the link is server URI,
		// repository name and "commit/{commitId}" with the placeholder left in.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), getRepositoryName(), "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), getRepositoryName(), "pulls/{mergeRequestId}/commits/{commitId}");
	}

	private @NonNull GiteaClient getClient() throws ConnectorValidationException {
		ExternalCredentials credentials = resolveExternalCredentials();
		// Must call super.getRepositoryUri(): the overridden version calls getClient() itself, so
		// using it here would recurse without end.
		return new GiteaClient(super.getRepositoryUri().toString(), credentials.username, credentials.password, LOGGER);
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Each call sends a repository request to Gitea, so the result reflects the server's
		// current clone URL rather than a stored value.
		return parseUri(GiteaUtils.getRepositoryCloneUrl(getClient(), repositoryName));
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex) throws StorageException, ServiceCallException, ConnectorValidationException {
		// Base URL and endpoint are concatenated with no separator inserted, so the result is only
		// a valid path if the base URL ends with a slash.
		String webhookUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITEA_WEBHOOK_ENDPOINT;
		String[] expectedEvents = new String[]{"push", "pull_request"};

		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(getRepositoryName());

		GiteaClient client = getClient();
		List<GiteaWebhook> webhooks = client.getRepositoryWebhooks(repositoryIdentifier);
		// A hook counts as present only if its URL is exactly equal, it is active, and its events
		// include both push and pull_request; extra events are allowed.
		boolean hasMatchingHook = webhooks.stream().anyMatch(webhook -> webhookUrl.equals(webhook.config().url()) &&
				webhook.active() && CollectionUtils.asHashSet(webhook.events()).containsAll(Arrays.asList(expectedEvents)));
		if (hasMatchingHook) {
			return;
		}
		// Reached when no hook matched, so a new hook is registered with these events.
		String[] eventsToRegister = new String[]{"push", "pull_request_only"};
		client.createRepositoryWebhook(repositoryIdentifier, webhookUrl, eventsToRegister);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The split result is discarded; the call runs only for its check, reporting a malformed
		// name as ConnectorValidationException.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(getRepositoryName(), ConnectorValidationException::new);
		validatePermissions();
	}

	private void validatePermissions() throws ConnectorValidationException {
		// Voting counts as enabled only when both findings integration and findings voting are
		// switched on.
		boolean isVotingEnabled = this.findingsIntegrationEnabled && this.findingsVotingEnabled;
		if (this.disableAutomaticWebhookCreation && !isVotingEnabled) {
			// if all steps that require extra permissions are disabled, we don't have to validate
			return;
		}
		GiteaRepositoryPermissions permissions = fetchRepositoryPermissions();

		// Admin rights cover both webhook creation and voting, so nothing else needs checking.
		if (permissions.admin()) {
			return;
		}
		String missingPermissionMessage = "Missing permissions! Melnevo needs %1$s for %2$s. Please either disable %2$s " +
				"or grant the required permissions.";

		// A non-admin with automatic webhook creation on always fails, and this check runs first,
		// so the message names webhook creation even when push access is also missing.
		if (!this.disableAutomaticWebhookCreation) {
			throw new ConnectorValidationException(
					String.format(missingPermissionMessage, "admin access to the repository", "automatic webhook creation")
			);
		}

		// Only reached with webhook creation disabled, so voting alone decides whether push access
		// is required.
		if (isVotingEnabled && !permissions.push()) {
			throw new ConnectorValidationException(
					String.format(missingPermissionMessage, "write access to the code of the repository", "'Voting for Findings'")
			);
		}
	}

	private GiteaRepositoryPermissions fetchRepositoryPermissions() throws ConnectorValidationException {
		try {
			// Any failed request becomes a ConnectorValidationException that keeps the original as
			// its cause.
			return getClient().getRepository(PlatformRepositoryIdentifier.fromRepositoryName(getRepositoryName())).permissions();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Could not fetch information about the repository to validate the required permissions.", e);
		}
	}

}
