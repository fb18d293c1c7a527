package com.melnevo.service.external.input.external_storage.compaction;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.compaction.ExternalStorageCompactionTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

/**
 * Endpoint for manually triggering external storage compaction for a project.
 */
@Path("api/external-storage/compact/")
public class ExternalStorageCompactionService extends ApiBase {

	/**
	 * Triggers compaction of the coverage reports stored in a project's external storage. Combines
	 * the reports stored per commit into a single compact report, written to a separate project mapping id.
	 * Returns that target mapping id.
	 */
	@Operation(summary = "Compact the external storage of a project", description = "Combines the coverage reports stored in the project's external storage per commit into a single compact report. " +
			"The compacted data is written to a separate project mapping ID, leaving the original data untouched. " +
			"Returns the target mapping ID.", tags = "External Storage Backends")
	@POST
	@Path("{project}")
	@RequiresProjectPermission({ EProjectPermission.EDIT, EProjectPermission.EXTERNAL_UPLOADS })
	public ExternalStorageProjectMappingId triggerCompaction(@PathParam("project") PublicProjectId projectId) throws StorageException {
		// Checked before any index access, so on instances with the toggle off, calls fail with
		// 400 without reading project data.
		if (!EFeatureToggle.ENABLE_EXTERNAL_STORAGE_COMPACTION.isEnabled()) {
			throw new BadRequestException("External storage compaction is not enabled on this instance.");
		}

		// A missing configuration is raised as StorageException, not as a client error.
		ProjectConfiguration projectConfiguration =
				ObjectUtils.requireNonNullElseThrow(ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer()),
						() -> new StorageException("Project configuration for project '%s' not found".formatted(projectId)));

		// Projects without an external storage backend are rejected up front, so the job is only
		// scheduled when there is stored data to combine.
		if (ExternalStorageLookup.getInstance()
				.getStorageBackend(projectConfiguration, getIndexLayer().openGlobalIndex(ExternalStorageBackendIndex.class))
				.isEmpty()) {
			throw new BadRequestException("Project '%s' does not use external storage; nothing to compact."
					.formatted(projectId));
		}

		// The id is created here and passed to the job, so the caller gets the target id right
		// away while compaction runs asynchronously; each call writes to a new mapping and never
		// overwrites an earlier one.
		ExternalStorageProjectMappingId targetMappingId = createTargetMappingId();
		// The job runs against the internal project id and its primary public id; the public id in
		// the path is only used for lookup and messages.
		ISchedulerCommunicator
				.getInstance().scheduleExternalJob(getIndexLayer(), new JobDescriptor(getIndexLayer()
						.resolveToInternalProjectId(projectId), getIndexLayer().resolveToPrimaryPublicProjectId(projectId),
						ExternalStorageCompactionTrigger.class, null, targetMappingId,
						"External storage compaction triggered by user service call."));
		return targetMappingId;
	}

	/**
	 * Creates a fresh mapping id for the compacted mapping.
	 */
	private static ExternalStorageProjectMappingId createTargetMappingId() {
		// Each call yields a new id, so repeated triggers never share a target mapping.
		return ExternalStorageProjectMappingId.create();
	}
}
