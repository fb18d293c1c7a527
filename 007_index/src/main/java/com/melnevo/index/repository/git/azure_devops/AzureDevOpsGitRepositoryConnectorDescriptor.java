/*
 * Describes an Azure DevOps Git repository connection. It resolves the repository through the REST
 * API and derives the remote URI and commit link templates from it. It names the step classes for
 * change retrieval, content update, pull request synchronization and annotation. It also makes
 * sure the repository has service hooks that point back to this server. getRepositoryUri,
 * ensureHookIsConfigured and filterHooksUsingUrlAndEvents each build a fresh client and fetch the
 * repository again, so every call needs resolvable credentials and a reachable server.
 */
package com.melnevo.index.repository.git.azure_devops;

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
import com.melnevo.core.tfs.ISubscriptionRestClient.Subscription;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector descriptor for Azure DevOps Git repositories.
 */
@ConnectorDescriptor
public class AzureDevOpsGitRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The relative URL of the webhook hook within Melnevo. Used for legacy webhooks. */
	private static final String LEGACY_AZURE_HOOK_END_POINT = "azure-devops-hook";

	/** The relative URL of the webhook hook within Melnevo. */
	public static final String AZURE_HOOK_END_POINT = "api/azure-devops-git/web-hook";

	/** The WebHook events that are registered for the repository. */
	@VisibleForTesting
	static final Set<String> SERVICE_HOOK_EVENTS = Set.of(
			"git.push",
			"git.pullrequest.created", "git.pullrequest.updated");

	private AzureDevOpsGitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT, LOGGER);
		autoExpose();
	}

	/** Creates an {@link AzureDevOpsGitRepositoryConnectorDescriptor} for testing purposes. */
	@VisibleForTesting
	AzureDevOpsGitRepositoryConnectorDescriptor(String repositoryName) {
		// Delegates to the private constructor so the connector type and logger are set before
		// repositoryName is assigned.
		this();
		this.repositoryName = repositoryName;
	}

	public String getName() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName();
	}

	/** Returns a {@link AzureDevOpsGitRepositoryDto} for this repository. */
	private AzureDevOpsGitRepositoryDto getRepository() throws ConnectorValidationException {
		AzureDevOpsGitClient client = getClient();
		try {
			return client.getRepository(client.getRepositoryName());
		} catch (ServiceCallException e) {
			// we remove any html tags from the error message, as Azure DevOps may return html strings for its
			// errors
			String cleanMessage = HttpRequestUtils.removeHtmlTags(StringUtils.emptyIfNull(e.getMessage()));
			// Wrapping keeps the original exception as cause while reporting the failure as a
			// validation error. emptyIfNull keeps a missing message from reaching removeHtmlTags.
			throw new ConnectorValidationException(cleanMessage, e);
		}
	}

	/** Returns an {@link AzureDevOpsGitClient} for this repository. */
	private AzureDevOpsGitClient getClient() throws ConnectorValidationException {
		ExternalCredentials credentials = resolveExternalCredentials();
		// The client is built from the base class URI through super, not from the override below.
		// The override itself needs this client, so calling it here would recurse. Client failures
		// surface as ConnectorValidationException.
		return new AzureDevOpsGitClient(
				super.getRepositoryUri().toString(),
				credentials.username,
				credentials.password,
				repositoryName, ConnectorValidationException::new,
				LOGGER);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Appends commit/{commitId} to the remote URL from getRepositoryUri, so remote R yields
		// R/commit/{commitId}. Each call repeats the repository lookup.
		return concatenateNonEmptyWithSlash(getRepositoryUri().toString(), "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// For Azure DevOps a special link for pull requests commits does not exist
		return getCommitLinkTemplate();
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		return parseUri(getRepository().getRemoteUrl());
	}

	@Override
	protected void ensureHookIsConfigured(
			ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {

		// Both URLs are the server base URL with an endpoint appended, so the base URL option
		// decides where Azure DevOps sends events.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_AZURE_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + AZURE_HOOK_END_POINT;

		AzureDevOpsGitClient client = getClient();
		AzureDevOpsGitRepositoryDto repository = getRepository();

		List<Subscription> webHooks = client.getHookSubscriptions();

		// Enabled legacy-URL hooks for any of the three events are rewritten to the new URL,
		// keeping each hook's id and event type.
		List<Subscription> existingLegacyWebHooks = filterHooksUsingUrlAndEvents(webHooks, legacyUrl,
				SERVICE_HOOK_EVENTS);
		if (!existingLegacyWebHooks.isEmpty()) {
			for (Subscription hook : existingLegacyWebHooks) {
				client.replaceRepositoryWebHook(hook.id, repository.getId(), repository.getProjectId(), expectedUrl,
						hook.eventType);
			}
		}

		// Events already covered by a legacy hook need nothing more. For example, a legacy
		// git.push hook leaves git.pullrequest.created and git.pullrequest.updated remaining.
		Set<String> remainingEvents = getEventsNotAvailableInWebHooks(existingLegacyWebHooks,
				SERVICE_HOOK_EVENTS);

		if (remainingEvents.isEmpty()) {
			// all web hooks have been updated
			return;
		}

		List<Subscription> existingWebHooks = filterHooksUsingUrlAndEvents(webHooks, expectedUrl, remainingEvents);
		// The check compares counts: when there are at least as many matching hooks at the new URL
		// as remaining events, nothing is created.
		if (existingWebHooks.size() >= remainingEvents.size()) {
			// nothing left to update
			return;
		}
		// Only uncovered events get new hooks. With one hook for git.pullrequest.created at the
		// expected URL, only git.pullrequest.updated is created.
		Set<String> hookEvents = getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents);
		client.createRepositoryWebHooks(repository.getId(), repository.getProjectId(), expectedUrl,
				hookEvents);
	}

	@VisibleForTesting
	List<Subscription> filterHooksUsingUrlAndEvents(List<Subscription> webHooks, String expectedUrl,
			Collection<String> expectedEvents) throws ConnectorValidationException {
		// A hook matches when it is enabled, targets the expected URL, is published for this
		// repository and project id, and has one of the expected event types. The null checks drop
		// hooks that lack consumer or publisher inputs.
		AzureDevOpsGitRepositoryDto repository = getRepository();
		return CollectionUtils.filter(webHooks,
				hook -> hook.isEnabled()
						&& hook.consumerInputs != null
						&& expectedUrl.equals(hook.consumerInputs.url)
						&& hook.publisherInputs != null
						&& repository.getId().equals(hook.publisherInputs.repositoryId)
						&& repository.getProjectId().equals(hook.publisherInputs.projectId)
						&& CommonUtils.isOneOf(hook.eventType, expectedEvents));
	}

	private static Set<String> getEventsNotAvailableInWebHooks(List<Subscription> webHooks,
			Collection<String> eventList) {

		// Returns the events of eventList that no given hook carries, so an empty hook list
		// returns all of them.
		List<String> existingEvents = CollectionUtils.map(webHooks,
				subscription -> subscription.eventType);
		return CollectionUtils.subtract(eventList, existingEvents);

	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return AzureDevOpsGitChangeRetriever.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The cast through the raw Class type is an unchecked conversion that lets the
		// synchronizer class be returned under this bound. Nothing is checked at runtime.
		return (Class<? extends AnalysisStepBase>) (Class) AzureDevOpsGitMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return AzureDevOpsGitContentUpdater.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
	}
}
