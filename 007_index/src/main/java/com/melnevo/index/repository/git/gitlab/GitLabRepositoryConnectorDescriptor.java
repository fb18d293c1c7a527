package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitlab.data.EAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector descriptor for GitLab repositories.
 * <p>
 * The blocks GitLabContentUpdater and GitLabChangeRetriever replace the generic git blocks.
 */
@ConnectorDescriptor
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Legacy name for webhook endpoint. */
	public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

	/** Name for webhook endpoint. */
	public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

	static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	@ConfigExposed(name = "Badges for Metrics", //
			visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, //
			changeRequiresReAnalysis = false, //
			description = "Metrics which should be tracked in merge requests via badges.")
	protected MetricBadgesConfiguration metricThresholdBadges = new MetricBadgesConfiguration();

	@ConfigExposed(name = "Badges for Metric Groups", //
			visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, //
			changeRequiresReAnalysis = false, //
			description = "Metrics which should be included in a summarized badge for their group in merge requests.")
	protected MetricBadgesConfiguration metricThresholdGroupBadges = new MetricBadgesConfiguration();

	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB, LOGGER);
		hideOption("Enable Voting for Findings");
		if (!EFeatureToggle.ENABLE_GITLAB_METRIC_BADGES.isEnabled()) {
			hideOption("Badges for Metrics");
			hideOption("Badges for Metric Groups");
		}
		autoExpose();
	}

	/**
	 * The client is built from the server URI of the superclass, not this class's
	 * getRepositoryUri(), which itself calls getClient(); using the override here would recurse.
	 */
	private GitLabClient getClient() throws ConnectorValidationException {
		ExternalCredentials credentials = resolveExternalCredentials();
		// Only the password is passed on, so the credential's password is used as the GitLab API
		// token.
		return new GitLabClient(super.getRepositoryUri().toString(), credentials.password, LOGGER);
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), repositoryName, "commit/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), repositoryName,
				"merge_requests/{mergeRequestId}/diffs?commit_id={commitId}");
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			GitLabProject project = getClient().getProject(getRepositoryName());
			return resolveProjectUri(project, super.getRepositoryUri(), getPrivateKeyId());
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(
					"Could not acquire repository URL for repository " + getRepositoryName(), e);
		}
	}

	@Override
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		// The user name is always replaced by the fixed token user so that token-based clones
		// authenticate. The credential name, URI and password are kept.
		ExternalCredentials credentials = super.resolveExternalCredentials();
		return new ExternalCredentials(credentials.credentialsName, credentials.uri, GITLAB_TOKEN_USER_NAME,
				credentials.password);
	}

	/**
	 * Resolves the URI of the given project. If an SSH key is configured, the SSH URI of the project is used, otherwise
	 * its HTTP URI.
	 * <p>
	 * If the server runs on localhost and the project URI is an http URI that is not based on the server URI, the
	 * project URI is rewritten to localhost as well.
	 */
	@VisibleForTesting
	static URI resolveProjectUri(GitLabProject project, URI serverUri, @Nullable String sshKeyId) {
		// The HTTP clone URI is the default. It is replaced only when an SSH key id is set and is
		// non-empty.
		URI projectUri = project.getHttpUriToRepo();
		if (!StringUtils.isEmpty(sshKeyId)) {
			// The SSH URI from GitLab is passed through GitUtils.rewriteGitAtUrl before
			// URI.create.
			projectUri = URI.create(GitUtils.rewriteGitAtUrl(project.getSshUriToRepo()));
		}
		// The rewrite applies only if the configured server host is exactly "localhost" and the
		// project URI does not already start with the server URI. A GitLab-reported external host
		// is then not reachable from here.
		if (serverUri.getHost().equals("localhost") && !projectUri.toString().startsWith(serverUri.toString())) {
			// Only plain "http" URIs get the localhost host. HTTPS and SSH URIs stay unchanged,
			// and the port and path are kept.
			boolean protocolUsed = projectUri.getScheme().equals("http");
			if (protocolUsed) {
				projectUri = UriBuilder.fromUri(projectUri).host("localhost").build();
			}
		}
		return projectUri;
	}

	/**
	 * Does validation of superclass and, if automatic webhook creation is enabled, checks whether the user has at least
	 * maintainer role for the given repository.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The access level is checked only when webhooks are created automatically, since only
		// hook management needs it.
		if (!disableAutomaticWebhookCreation) {
			try {
				// This relies on the declaration order of EAccessLevel. A level declared before
				// MAINTAINER counts as too low.
				if (getClient().getProjectAccessLevel(getRepositoryName()).compareTo(EAccessLevel.MAINTAINER) < 0) {
					throw new ConnectorValidationException(
							"The configured Gitlab user must have at least 'maintainer' access level to configure the web hooks.");
				}
			} catch (ServiceCallException e) {
				throw new ConnectorValidationException("Could not check project access level: ", e);
			}
		}
	}

	/**
	 * Ensures the push web-hook is configured correctly. Therefore, the endpoint exposed by this connector is added as
	 * web-hook to the configured GitLab repository.
	 * <p>
	 * Hooks that still use the legacy endpoint name are updated to the new name.
	 */
	@Override
	protected void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, ConnectorValidationException {
		// The base URL is concatenated directly with the endpoint names, so it is expected to end
		// with a slash.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;
		GitLabClient client = getClient();
		List<GitLabHook> hooks = client.listProjectHooks(getRepositoryName());
		// A hook counts only if it has the exact URL and both push and merge request events. Hooks
		// on the right URL that lack either event are ignored, and a new hook is created beside
		// them.
		Optional<GitLabHook> legacyMatchingHook = hooks.stream()
				.filter(hook -> legacyUrl.equals(hook.getUrl())
						&& hook.signalsPushEvents() && hook.signalsMergeRequestEvents())
				.findFirst();
		// A legacy hook is moved to the new URL and the method returns. A second hook on the new
		// URL is therefore not checked or created in the same run.
		if (legacyMatchingHook.isPresent()) {
			client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl);
			return;
		}

		Optional<GitLabHook> matchingHook = hooks.stream()
				.filter(hook -> expectedUrl.equals(hook.getUrl())
						&& hook.signalsPushEvents() && hook.signalsMergeRequestEvents())
				.findFirst();
		if (matchingHook.isPresent()) {
			GitLabHook hook = matchingHook.get();
			// An existing hook without build job events is updated in place rather than
			// duplicated. A hook that already has them is left untouched.
			if (!hook.signalsBuildJobEvents()) {
				client.updateProjectHook(hook.getId(), getRepositoryName(), expectedUrl);
			}
		} else {
			client.createProjectHook(getRepositoryName(), expectedUrl);
		}
	}

	/** The override for the "usual" content updater block. */
	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return GitLabContentUpdater.class;
	}

	/** The override for the "usual" change retriever block. */
	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return GitLabChangeRetriever.class;
	}

	/** The class for syncing merge requests. */
	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The raw intermediate cast lets the class literal be returned under the wildcard type. It
		// is unchecked.
		return (Class<? extends AnalysisStepBase>) (Class) GitLabMergeRequestSynchronizer.class;
	}

	/** The class for commenting on merge requests. */
	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}

	/** Build completeness is always required for GitLab. */
	@Override
	protected boolean requiresBuildCompleteness() {
		return true;
	}

	@Override
	protected boolean supportsCloningViaSsh() {
		return true;
	}
}
