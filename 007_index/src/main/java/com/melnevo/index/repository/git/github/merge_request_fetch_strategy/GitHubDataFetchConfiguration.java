package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Extracted shared configuration and dependencies used for fetching GitHub pull request data.
 *
 */
public record GitHubDataFetchConfiguration(GitHubPullRequestClient client,
										   GitHubWebhookPayloadIndex webhookPayloadIndex,
										   EPayloadIndexAccessMode payloadIndexAccessMode) {

	/**
	 * Returns true if the data should be fetched from the webhook payload index.
	 *
	 * @return true if the data should be fetched from the webhook payload index
	 */
	public boolean shouldReadFromPayloadIndex() {
		// Reading needs both the access mode and the global feature toggle, so switching off the
		// toggle falls back to the API even when read access is configured.
		return payloadIndexAccessMode.hasReadAccess()
				&& EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled();
	}

	/**
	 * Unlike reading, writing ignores the feature toggle and depends on the access mode alone.
	 */
	public boolean shouldWriteIntoPayloadIndex() {
		return payloadIndexAccessMode.hasWriteAccess();
	}
}
