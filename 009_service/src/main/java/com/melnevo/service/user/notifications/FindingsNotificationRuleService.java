/*
 * Exposes the calling user's findings notification rules over REST. The GET reads them from a
 * global index keyed by the user's username, and the PUT writes the request body back under the
 * same key, so both methods share that per-user entry.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.findings.FindingsNotificationRuleIndex;
import com.melnevo.index.notifications.findings.FindingsNotificationRules;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Allows the user to get/edit their notification rules.
 */
@Path("api/notification-rules/findings")
public class FindingsNotificationRuleService extends ApiBase {

	@GET
	@Operation(summary = "Get notification rules", description = "Retrieves the notification rules for the current user")
	@RequiresNoPermission
	public FindingsNotificationRules getNotificationRules() throws StorageException {
		FindingsNotificationRules notificationRules = openGlobalIndex(FindingsNotificationRuleIndex.class)
				.getNotificationRules(getUser().getUsername());
		// A user who never saved rules has no entry in the index. The GET then returns a new empty
		// rules object instead of null, so the response never lacks a body.
		if (notificationRules == null) {
			// if none had been set for the user, return a fresh, empty
			// notification rules object
			return new FindingsNotificationRules();
		}
		return notificationRules;
	}

	@PUT
	@Operation(summary = "Set notification rules", description = "Sets the notification rules for the current user")
	@RequiresNoPermission
	public void setNotificationRules(@RequestBody FindingsNotificationRules notificationRules)
			throws StorageException {
		openGlobalIndex(FindingsNotificationRuleIndex.class)
				.setNotificationRules(getUser().getUsername(), notificationRules);
	}
}
