/*
 * Reacts to a GitHub app authorization event by deleting the sender's OAuth token from the global
 * OAuthTokenIndex when the action is revoked; any other action changes nothing in the index.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.webhook.github.data.GitHubAppAuthorizationEventPayload;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.intellij.lang.annotations.Language;

/**
 * Handles the GitHub App Authorization Event.
 */
class GitHubAppAuthorizationEventHandler extends GitHubWebhookEventHandlerBase {

	GitHubAppAuthorizationEventHandler(IndexLayer indexLayer) {
		super(indexLayer);
	}

	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		GitHubAppAuthorizationEventPayload authPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload,
				GitHubAppAuthorizationEventPayload.class);
		String userName = authPayload.sender().getLogin();
		OAuthTokenIndex oAuthTokenIndex = indexLayer.openGlobalIndex(OAuthTokenIndex.class);
		// Only the exact, case-sensitive action string revoked leads to removal.
		if ("revoked".equals(authPayload.action())) {
			// Tokens are keyed by the lowercased login, so a sender named Octo-Cat removes the
			// entry stored under octo-cat.
			oAuthTokenIndex.removeToken(userName.toLowerCase());
		}
	}
}
