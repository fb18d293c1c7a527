/*
 * Describes an Azure DevOps Git connector. It looks up the repository through a client built from
 * the resolved external account, caches that lookup for the descriptor's lifetime, and uses the
 * reported remote URL for the repository URI and commit links. It keeps the repository's
 * service-hook subscriptions in step with the server's webhook endpoint: hooks still aimed at the
 * legacy endpoint are redirected to the current one, and subscriptions are created only for events
 * that no matching hook covers. It also names the analysis step classes this connector type uses.
 */
package com.melnevo.index.repository.git.azure_devops;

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
import com.melnevo.core.tfs.ISubscriptionRestClient;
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
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

@ConnectorDescriptor
public class AzureDevOpsGitRepositoryConnectorDescriptor
		extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Suffix of the older webhook endpoint; hooks whose consumer URL is the base URL plus this
	 * value are redirected in ensureHookIsConfigured.
	 */
	private static final String LEGACY_AZURE_HOOK_END_POINT = "azure-devops-hook";

	/**
	 * The endpoint at which Melnevo offers a webhook for Azure DevOps to call on
	 * repository changes.
	 */
	public static final String AZURE_HOOK_END_POINT = "api/azure-devops-git/web-hook";

	/** The Azure DevOps service hook events the webhook is registered for. */
	@VisibleForTesting
	static final Set<String> SERVICE_HOOK_EVENTS = Set.of("git.push", "git.pullrequest.created",
			"git.pullrequest.updated");

	private AzureDevOpsGitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT, LOGGER);
		// Registers the descriptor under the Azure DevOps Git connector type with this class's
		// logger.
		autoExpose();
	}

	@VisibleForTesting
	AzureDevOpsGitRepositoryConnectorDescriptor(String repositoryName) {
		this();
		// Sets repositoryPath directly; getClient later passes it to every client it builds.
		this.repositoryPath = repositoryName;
	}

	/**
	 * Wraps fetchRepository so that getRepositoryUri, ensureHookIsConfigured and
	 * filterHooksUsingUrlAndEvents share one repository lookup instead of each making a remote
	 * call.
	 */
	private final SupplierWithException<AzureDevOpsGitRepositoryDto, ConnectorValidationException> memoizedRepository = SupplierWithException
			.memoize(this::fetchRepository);

	/**
	 * Builds a fresh client and asks it for the configured repository path. A ServiceCallException
	 * becomes a ConnectorValidationException whose message is stripped of HTML tags; a null
	 * message is first replaced by an empty string.
	 */
	private AzureDevOpsGitRepositoryDto fetchRepository() throws ConnectorValidationException {
		AzureDevOpsGitClient client = getClient();
		try {
			return client.getRepository(client.getRepositoryPath());
		} catch (ServiceCallException e) {
			// we don't want HTML content (e.g. HTTP 404 pages) related errors to bubble up
			// here
			String cleanMessage = HttpRequestUtils.removeHtmlTags(StringUtils.emptyIfNull(e.getMessage()));
			throw new ConnectorValidationException(cleanMessage, e);
		}
	}

	private AzureDevOpsGitRepositoryDto getRepository() throws ConnectorValidationException {
		return memoizedRepository.get();
	}

	private AzureDevOpsGitClient getClient() throws ConnectorValidationException {
		ExternalAccount credentials = resolveExternalAccount();
		// The base URL comes from super.getRepositoryUri(), not this class's override. The
		// override needs getRepository, which needs a client, so using it here would loop back
		// into this method.
		return new AzureDevOpsGitClient(super.getRepositoryUri().toString(), credentials.username, credentials.password,
				repositoryPath, ConnectorValidationException::new, LOGGER);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Joins the repository URL and the pattern with a single slash, so for a repository URL R
		// the template is R/commit/{commitId}; the placeholder is left for later substitution.
		return concatenateNonEmptyWithSlash(getClient().getRepositoryUrl(), "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits shown inside pull requests link to the same page as ordinary commits.
		return getCommitLinkTemplate();
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Unlike the base-class URI used to build the client, this one is parsed from the remote
		// URL that the service reports for the repository.
		return parseUri(getRepository().getRemoteUrl());
	}

	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// Both URLs are the configured base URL plus a fixed suffix, so a hook matches only if its
		// consumer URL is exactly one of these strings.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_AZURE_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + AZURE_HOOK_END_POINT;
		AzureDevOpsGitClient client = getClient();
		AzureDevOpsGitRepositoryDto repository = getRepository();
		// Subscriptions are fetched once. Both filters below work on this same list, so the
		// replacements made in the loop are not reflected in it.
		List<ISubscriptionRestClient.Subscription> webHooks = client.getHookSubscriptions();
		// Check if the legacy web hook was set up and replace it with the new one.
		List<ISubscriptionRestClient.Subscription> existingLegacyWebHooks = filterHooksUsingUrlAndEvents(webHooks,
				legacyUrl, SERVICE_HOOK_EVENTS);
		if (!existingLegacyWebHooks.isEmpty()) {
			for (ISubscriptionRestClient.Subscription hook : existingLegacyWebHooks) {
				// Each legacy hook keeps its id and event type and is pointed at expectedUrl for
				// this repository and project.
				client.replaceRepositoryWebHook(hook.id, repository.getId(), repository.getProjectId(), expectedUrl,
						hook.eventType);
			}
		}
		// Events carried by the redirected legacy hooks count as handled. For example, legacy
		// hooks for git.push and git.pullrequest.created leave only git.pullrequest.updated.
		Set<String> remainingEvents = getEventsNotAvailableInWebHooks(existingLegacyWebHooks, SERVICE_HOOK_EVENTS);
		if (remainingEvents.isEmpty()) {
			// If there are no remaining events, we can just return
			return;
		}
		// Only enabled hooks at the new URL, for this repository, and for a still-missing event
		// are counted.
		List<ISubscriptionRestClient.Subscription> existingWebHooks = filterHooksUsingUrlAndEvents(webHooks,
				expectedUrl, remainingEvents);
		// Compares counts, not event sets. With remaining events {git.pullrequest.updated} and one
		// matching hook, 1 >= 1, so nothing is created.
		if (existingWebHooks.size() >= remainingEvents.size()) {
			// all service hooks registered already
			return;
		}
		// we need to register the new web hook.
		Set<String> hookEvents = getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents);
		// Creates subscriptions only for the remaining events that none of the matching hooks
		// carry.
		client.createRepositoryWebHooks(repository.getId(), repository.getProjectId(), expectedUrl, hookEvents);
	}

	/**
	 * Filters Azure Subscription a.k.a. web hooks by its consumer input url and
	 * corresponding event types.
	 *
	 * @return List of filtered azure subscriptions.
	 */
	@VisibleForTesting
	List<ISubscriptionRestClient.Subscription> filterHooksUsingUrlAndEvents(
			List<ISubscriptionRestClient.Subscription> webHooks, String expectedUrl,
			Collection<String> expectedEvents) throws ConnectorValidationException {
		AzureDevOpsGitRepositoryDto repository = getRepository();
		// A hook passes only if it is enabled, has non-null consumer and publisher inputs, targets
		// expectedUrl, belongs to this repository's id and project id, and has one of the expected
		// event types. Null inputs exclude the hook instead of failing.
		return CollectionUtils.filter(webHooks,
				hook -> hook.isEnabled() && hook.consumerInputs != null && expectedUrl.equals(hook.consumerInputs.url)
						&& hook.publisherInputs != null && repository.getId().equals(hook.publisherInputs.repositoryId)
						&& repository.getProjectId().equals(hook.publisherInputs.projectId)
						&& CommonUtils.isOneOf(hook.eventType, expectedEvents));
	}

	private static Set<String> getEventsNotAvailableInWebHooks(List<ISubscriptionRestClient.Subscription> webHooks,
			Collection<String> eventList) {
		// Set difference of the expected events minus the event types of the given hooks. For
		// example, {git.push, git.pullrequest.created, git.pullrequest.updated} with hooks on
		// git.push leaves the two pull-request events.
		List<String> existingEvents = CollectionUtils.map(webHooks, subscription -> subscription.eventType);
		return CollectionUtils.subtract(eventList, existingEvents);
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		// This method and the next four return the Azure DevOps-specific classes for the
		// retriever, persister, pull-request synchronizer, content updater and annotation steps.
		return AzureDevOpsGitChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return AzureDevOpsGitChangePersister.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return AzureDevOpsGitMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return AzureDevOpsGitContentUpdater.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
	}

}
