/*
 * Moves project options stored under a different internal project ID onto the current project's
 * ID. It offers an HTML form page and a POST action, and both need EDIT permission on the project.
 * The POST handler reads every key from the project's option index and splits each key at its
 * first colon into a project part and an option name. It collects the entries whose project part
 * differs from the current internal ID. It writes their values under the current ID in one batch
 * and then removes the old keys.
 */
package com.melnevo.service.project;

import com.melnevo.core.option.IOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** REST resource used to repair project options after changing the project ID. */
@Path("api/projects/{project}/options/repair")
public class ProjectOptionRepairService extends ServerRenderedPageServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Get the project option repair page. */
	@GET
	@Hidden
	@Operation(summary = "Repair project options", description = "Provides an UI to run the project option repair operation. "
			+ "This should only be used for debugging and recovery operations.", tags = { "Project", "Debugging" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Produces(MediaType.TEXT_HTML)
	public String getProjectOptionRepairPage() {
		// The form page is rendered entirely by the base class helper.
		return buildHttpFormPage();
	}

	/** Migrate project option values */
	@POST
	@Operation(summary = "Repair project options", description = "Restores project options that are orphaned after changing "
			+ "the project ID in the project configuration. This will overwrite current options with old ones, so has to be "
			+ "used with caution.", tags = { "Project", "Debugging" })
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void repairProjectOptions() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		List<String> keys = projectOptionIndex.getAllOptionKeys();
		PairList<String, IOption> values = new PairList<>();

		// Logged at warn level so the full key list of every repair run shows up in the log.
		LOGGER.warn("Processing keys: " + keys);

		List<String> keysToDelete = new ArrayList<>();
		for (String key : keys) {
			// Only the first colon splits the key, so for "old:a:b" the project part is "old" and
			// the option name is "a:b".
			int separatorIndex = key.indexOf(":");
			// A key without any colon cannot be attributed to a project, so it is neither copied
			// nor deleted and stays in the index as it was.
			if (separatorIndex == -1) {
				LOGGER.error("Unexpected key format: " + key + ". Entry ignored.");
				continue;
			}
			InternalProjectId project = new InternalProjectId(key.substring(0, separatorIndex));
			String optionName = key.substring(separatorIndex + 1);

			// Keys already under the current ID are skipped. For example, with current ID "new",
			// "old:x" is queued for deletion and its value is re-added as "new:x".
			if (!project.equals(serviceInfo.getInternalId())) {
				keysToDelete.add(key);

				values.add(serviceInfo.getInternalId() + ":" + optionName, projectOptionIndex.getOption(key));
			}
		}
		// Writing before removing means that if setOptions throws, the old keys are still present
		// and the repair can be run again.
		projectOptionIndex.setOptions(values);
		projectOptionIndex.removeOptions(keysToDelete);
	}
}
