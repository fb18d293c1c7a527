/*
 * Maps a GitHub webhook event name to a new handler, passing each handler only the collaborators
 * it needs; the public push and pull_request names are reused by those handlers to tag scheduling
 * reasons.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;

public class GitHubWebhookEventHandlerFactory {

	private static final String GITHUB_INSTALLATION_EVENT = "installation";
	private static final String GITHUB_INSTALLATION_REPOSITORIES_EVENT = "installation_repositories";
	private static final String GITHUB_APP_AUTHORIZATION_EVENT = "github_app_authorization";

	public static final String GITHUB_PUSH_EVENT = "push";
	public static final String GITHUB_PULL_REQUEST_EVENT = "pull_request";

	private static final String GITHUB_CHECK_RUN_EVENT = "check_run";

	private static final String GITHUB_COMMIT_STATUS_EVENT = "status";

	/**
	 * Creates the correct {@link GitHubWebhookEventHandlerBase} depending on the given webhook event name.
	 */
	public static GitHubWebhookEventHandlerBase create(String event, IndexLayer indexLayer, String gitHubServerUrl,
													   IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		// A new handler is built on every call, and unknown event names fall to a no-op handler,
		// so any name yields a handler. gitHubServerUrl reaches only the installation handler, and
		// schedulingHelper only the pull_request, check_run and status handlers.
		return switch (event) {
			case GITHUB_INSTALLATION_EVENT -> new GitHubAppInstallationEventHandler(indexLayer, gitHubServerUrl);
			case GITHUB_INSTALLATION_REPOSITORIES_EVENT -> new GitHubRepositoriesInstallationEventHandler(indexLayer);
			case GITHUB_APP_AUTHORIZATION_EVENT -> new GitHubAppAuthorizationEventHandler(indexLayer);
			case GITHUB_PUSH_EVENT -> new GitHubPushEventHandler(indexLayer);
			case GITHUB_PULL_REQUEST_EVENT ->
					new GitHubPullRequestEventHandler(indexLayer, schedulingHelper);
			case GITHUB_CHECK_RUN_EVENT -> new GitHubCheckRunEventHandler(indexLayer, schedulingHelper);
			case GITHUB_COMMIT_STATUS_EVENT -> new GitHubCommitStatusEventHandler(indexLayer, schedulingHelper);
			default -> new GitHubNoOpWebhookEventHandler(indexLayer);
		};
	}

}
