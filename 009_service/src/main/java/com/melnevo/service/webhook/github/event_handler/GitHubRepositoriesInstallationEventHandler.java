/*
 * Keeps the global GitHub installation index in step with installation_repositories webhooks:
 * handle parses the payload, opens the index and, by the payload's action, adds or removes the
 * listed repository full names under the installation's id.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.webhook.github.data.InstallationRepositoryEventPayload;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Handles <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads#installation_repositories">installation_repositories</a> events.
 * The event gets send when accessible repositories to a github app change after the initial installation.
 */
/* package */ class GitHubRepositoriesInstallationEventHandler extends GitHubWebhookEventHandlerBase {

	/* package */ GitHubRepositoriesInstallationEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		InstallationRepositoryEventPayload installationRepositoryPayload =
				JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, InstallationRepositoryEventPayload.class);

		// Opened from the global scope of the index layer rather than a project scope.
		GitHubInstallationIndex installationIndex =
				indexLayer.openGlobalIndex(GitHubInstallationIndex.class);

		Installation installation = installationRepositoryPayload.installation();

		// Only "added" and "removed" change the index; any other action falls to the empty default
		// and is ignored without error. Each branch reads just its own list, so an added event
		// never touches the removed list.
		switch (installationRepositoryPayload.action()) {
			case "added" -> installationIndex.addRepositoriesToInstallation(installation.getId(),
					installationRepositoryPayload.getAddedRepositoriesFullNames());
			case "removed" -> installationIndex.removeRepositoriesFromInstallation(installation.getId(),
					installationRepositoryPayload.getRemovedRepositoriesFullNames());
			default -> {
			}
		}
	}
}
