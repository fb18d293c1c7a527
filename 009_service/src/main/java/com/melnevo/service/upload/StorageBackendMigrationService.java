/*
 * Schedules a StorageBackendMigrationTrigger job for each project, either for a list of public
 * project IDs in the request body or for one ID in the path. The framework-level permission check
 * is disabled, and checkPermissions requires EDIT and EXTERNAL_UPLOADS on each requested project
 * before any job is scheduled. Each job descriptor carries both the internal ID, resolved through
 * the index layer, and the public project ID.
 */
package com.melnevo.service.upload;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/external-storage/migrate-uploads")
public class StorageBackendMigrationService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@RequiresNoPermission(description =
			"The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions on the given project IDs.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description =
					"Triggers a migration of all uploads in the given projects that were stored internally in Melnevo to the respective external storage backend for the project.",
			tags = "External Storage Backends"
	)
	public void triggerMigrations(@RequestBody List<PublicProjectId> projectIds) throws StorageException {
		// A null or empty body only logs an error and returns normally, so the caller gets a
		// success status and no job is scheduled.
		if (CollectionUtils.isNullOrEmpty(projectIds)) {
			LOGGER.error("No project IDs were provided.");
			return;
		}

		// All projects are checked before the loop, so a missing permission on any project stops
		// the request before jobs are scheduled for the earlier ones.
		checkPermissions(projectIds);
		for (PublicProjectId projectId : projectIds) {
			migrateProject(projectId);
		}
	}

	@POST
	@Path("{projectId}")
	@RequiresNoPermission(description =
			"The user needs to have \"Edit Project\" and \"Perform External Uploads\" permissions  on the given project ID.")
	@Operation(
			summary = "Migrate internally stored uploads to the external storage backend",
			description =
					"Triggers a migration of all uploads in the given project that were stored internally in Melnevo to the respective external storage backend for the project.",
			tags = "External Storage Backends"
	)
	public void triggerMigration(@PathParam("projectId") PublicProjectId projectId) throws StorageException {
		// The single-project variant keeps the same order, checking first and then scheduling.
		this.checkPermissions(List.of(projectId));
		this.migrateProject(projectId);
	}

	private void migrateProject(PublicProjectId projectId) throws StorageException {
		// One job is scheduled per call, so a list with duplicate IDs schedules duplicate
		// migrations for that project.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), new JobDescriptor(
				getIndexLayer().resolveToInternalProjectId(projectId),
				projectId,
				StorageBackendMigrationTrigger.class,
				null,
				"Upload migration for service scheduled by user service call"
		));
	}

	/**
	 * Both permissions are required for every project, and duplicates in the collection are simply
	 * checked again.
	 */
	private void checkPermissions(Collection<PublicProjectId> projectIds) throws StorageException {
		ServicePermissions permissions = getPermissions();
		for (PublicProjectId projectId : projectIds) {
			permissions.checkProjectPermission(projectId, EProjectPermission.EDIT);
			permissions.checkProjectPermission(projectId, EProjectPermission.EXTERNAL_UPLOADS);
		}
	}
}
