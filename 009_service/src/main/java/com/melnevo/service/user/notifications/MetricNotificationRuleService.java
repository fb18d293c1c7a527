package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.metrics.MetricNotificationRuleIndex;
import com.melnevo.index.notifications.metrics.MetricNotificationRules;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Allows the user to get/edit their metric notification rules.
 */
@Path("api/notification-rules/metric")
public class MetricNotificationRuleService extends ApiBase {

	/**
	 * Returns the metric notification rules that are currently set for the requesting user.
	 * If no rules have been set, an empty rule set for the user is returned.
	 */
	@GET
	@Operation(summary = "Get metric notification rules", description = "Retrieves the currently set metric " +
			"notification rules for the current user", tags = {"Users"})
	@RequiresNoPermission
	public MetricNotificationRules getMetricNotificationRules() throws StorageException {
		// Lookup is keyed by the requesting user's username, so one user can neither read nor
		// write another user's rules through this service.
		MetricNotificationRules notificationRules = openGlobalIndex(MetricNotificationRuleIndex.class)
				.getNotificationRules(getUser().getUsername());
		if (notificationRules == null) {
			// if none had been set for the user, return a fresh, empty notification metric rules object
			return new MetricNotificationRules();
		}
		return notificationRules;
	}

	/**
	 * Sets the specified metric notification rules for the requesting user.
	 */
	@PUT
	@Operation(summary = "Set metric notification rules", description = "Edits the currently set metric notification " +
			"rules for the current user", tags = {"Users"})
	@RequiresNoPermission
	public void setMetricNotificationRules(@RequestBody MetricNotificationRules notificationRules)
			throws StorageException {
		// Stores the body as given under the caller's username, overwriting any earlier rules; no
		// validation happens here.
		openGlobalIndex(MetricNotificationRuleIndex.class).setNotificationRules(getUser().getUsername(),
				notificationRules);
	}

}
