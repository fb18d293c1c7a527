/*
 * Lets holders of the global notification-settings permission read and replace the project
 * notification rules stored in a global index. The GET returns whatever is stored. The PUT takes
 * the two rule lists from the request and runs each through the same generic validity filter. It
 * then stores a rebuilt rules object holding only the rules that passed. An invalid rule is
 * dropped with a logged warning instead of failing the whole request.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRuleWithConfiguration;
import com.melnevo.index.notifications.project.ProjectNotificationRules;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Allows the admin to get/edit project notification rules.
 */
@Path("api/notification-rules/project")
public class ProjectNotificationRuleService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get project notification rules", description = "Retrieves the currently set project " +
			"notification rules", tags = {"Administration"})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
	@ApiResponse(responseCode = "204", description = "No project notification rules declared.")
	public ProjectNotificationRules getProjectNotificationRules() throws StorageException {
		// When the index holds no rules, this returns null, which is the case the declared 204
		// response describes.
		return openGlobalIndex(ProjectNotificationRuleIndex.class).getNotificationRules().orElse(null);
	}

	@PUT
	@Operation(summary = "Set project notification rules", description = "Edits the currently set project notification " +
			"rules", tags = {"Administration"})
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
	public void setProjectNotificationRules(@RequestBody ProjectNotificationRules notificationRules) throws StorageException {
		// Both lists go through one generic filter that keeps the element type, so each validated
		// list matches the constructor parameter it feeds.
		List<ProjectNotificationRule> validatedRulesWithConstants = getOnlyValidRules(
				notificationRules.getRulesWithConstantThreshold());

		List<ProjectNotificationRuleWithConfiguration> validatedRulesWithConfiguration = getOnlyValidRules(
				notificationRules.getRulesWithThresholdFromConfiguration());

		ProjectNotificationRules validProjectNotificationRules = new ProjectNotificationRules(
				validatedRulesWithConstants, validatedRulesWithConfiguration);

		// The filtered object, not the request body, is what reaches the index, so a rule that
		// failed validation is never stored.
		openGlobalIndex(ProjectNotificationRuleIndex.class).setNotificationRules(validProjectNotificationRules);
	}

	/**
	 * Returns all rules that pass the validity check; invalid ones are logged and skipped.
	 */
	private <T extends ProjectNotificationRule> List<T> getOnlyValidRules(List<T> rules) {
		// The input order is kept: for example, rules A, B and C where B fails validation yield
		// [A, C].
		List<T> validatedRules = new ArrayList<>();
		for (T rule : rules) {
			appendIfValid(validatedRules, rule);
		}
		return validatedRules;
	}

	private <T extends ProjectNotificationRule> void appendIfValid(List<T> validatedRules, T rule) {
		try {
			// checkValidity reports failure only by throwing, so the add below runs only when it
			// returns normally.
			rule.checkValidity();
			validatedRules.add(rule);
		} catch (InvalidNotificationRuleException e) {
			LOGGER.warn("Creation of invalid project notification rule '" + rule.getRuleName() + "'.", e);
		}
	}
}
