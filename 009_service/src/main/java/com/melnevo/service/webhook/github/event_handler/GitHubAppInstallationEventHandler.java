/*
 * Keeps the global GitHubInstallationIndex in step with GitHub app installation events. An
 * installation is keyed by the configured GitHub server URL plus the account name, so the same
 * account name on two servers gets separate entries. A created event stores the installation id,
 * app id and the full names of the payload's repositories; a deleted event removes the
 * installation by id; other actions write nothing.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.github.index.OrgOrUserInstallationsKey;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.webhook.github.data.InstallationEventPayload;

import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.Language;

/**
 * Handles the GitHub Installation event.
 */
class GitHubAppInstallationEventHandler extends GitHubWebhookEventHandlerBase {

	/**
	 * Server URL given at construction, used as the first part of every installation key.
	 */
	private final String gitHubServerUrl;

	GitHubAppInstallationEventHandler(IndexLayer indexLayer, String gitHubServerUrl) {
		super(indexLayer);
		this.gitHubServerUrl = gitHubServerUrl;
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		InstallationEventPayload installationPayload = JsonUtils.deserializeFromJson(eventPayload,
				InstallationEventPayload.class);
		String action = installationPayload.action();
		// Returns before the index is opened or the payload's installation and repositories are
		// read.
		if ("new_permissions_accepted".equals(action)) {
			// no action required in TS
			return;
		}
		GitHubInstallationIndex installationIndex = indexLayer.openGlobalIndex(GitHubInstallationIndex.class);
		Installation installation = installationPayload.installation();
		OrgOrUserInstallationsKey orgOrUserInstallationsKey = new OrgOrUserInstallationsKey(gitHubServerUrl,
				installation.getAccountName());
		// Mapped for every remaining action, though only the created branch uses the list.
		List<String> availableRepositories = CollectionUtils.map(installationPayload.repositories(),
				GitHubRepository::fullName);
		switch (installationPayload.action()) {
			case "created":
				installationIndex.addInstallation(orgOrUserInstallationsKey, new LongKey(installation.getId()),
						installation.getAppId(), availableRepositories);
				break;
			case "deleted":
				installationIndex.removeInstallation(orgOrUserInstallationsKey, installation.getId());
				break;
			// Any other action, for example suspend, ends without touching the index.
			default:
				return;
		}
	}
}
