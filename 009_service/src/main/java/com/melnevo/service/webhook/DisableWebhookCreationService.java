/*
 * Two read-only GET endpoints report the static automatic-webhook-creation settings held by
 * WebHookBasedGitRepositoryConnectorDescriptorBase. The legacy endpoint answers true only for
 * admins, and it also logs a warning about the legacy JVM flag when that flag is in effect.
 */
package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("api/disable-webhook-creation-default")
public class DisableWebhookCreationService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresNoPermission
	@Operation(summary = "Returns the default value for 'Disable automatic webhook creation'",
			description = "Returns the default value for 'Disable automatic webhook creation' specified by JVM flags.")
	public boolean getDefaultForDisableWebhookCreation() {
		// Reads the static default directly; nothing is computed per request.
		return WebHookBasedGitRepositoryConnectorDescriptorBase.DISABLE_AUTOMATIC_WEBHOOK_CREATION;
	}

	@GET
	@RequiresNoPermission
	@Operation(description = "Returns if the legacy default for 'Disable automatic webhook creation' is enabled, if the user has admin permissions")
	@Path("legacy")
	public boolean showLegacyWebHookWarning() {
		// Non-admins always get false and trigger no warning.
		if (!getPermissions().createPermissionSummary().isAdmin()) {
			return false;
		}

		if (WebHookBasedGitRepositoryConnectorDescriptorBase.LEGACY_DISABLE_AUTOMATIC_WEBHOOK_CREATION) {
			String legacyFlagName;
			// Boolean.getBoolean is true only if the system property equals "true" ignoring case.
			// If that property is true it is named as the legacy flag; otherwise the
			// feature-toggle property is named.
			if (Boolean.getBoolean("com.melnevo.mergerequest.disable-automatic-webhook-creation")) {
				legacyFlagName = "com.melnevo.mergerequest.disable-automatic-webhook-creation";
			} else {
				legacyFlagName = "com.melnevo.feature-toggle.disable-automatic-webhook-creation";
			}
			LOGGER.warn("You currently have a JVM flag that is no longer supported: '{}'. Please change it to '{}'",
					legacyFlagName, "com.melnevo.mergerequest.disable-automatic-webhook-creation-default");
		}

		// Returns the legacy setting itself, so admins see true exactly when the warning above was
		// logged.
		return WebHookBasedGitRepositoryConnectorDescriptorBase.LEGACY_DISABLE_AUTOMATIC_WEBHOOK_CREATION;
	}

}
