/*
 * Starts and polls an incremental ABAP synchronization for all projects that share an SAP system
 * id. The POST resolves the single connection configuration behind those projects and registers a
 * sync record in the global AbapMelnevoSyncIndex, or reuses an existing one. It then schedules a
 * trigger job, or cancels the record in shadow mode, and returns the sync id. The GET needs that
 * id. It loads the record and maps its state to busy or idle. While the state is UPDATING, it
 * checks each project's master analysis against the sync's commit time and persists DONE once none
 * is pending.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapIncrementalSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.sap.AbapMelnevoSync;
import com.melnevo.index.sap.AbapMelnevoSyncIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** ReST endpoint for updating the local repositories of all ABAP systems with a certain SAP system id. */
@Path("api/sap-sysid-projects/{sysid}")
public class AbapMelnevoSyncService extends ApiBase {

	/**
	 * Triggers the submission of an ABAP incremental synchronization job for each ABAP project that uses the given SAP
	 * system id.
	 */
	@POST
	@Path("/update")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Triggers ABAP Melnevo Sync", description = "Incrementally synchronizes all ABAP projects "
			+ "with the given sap system id configured.", tags = "Project", responses = @ApiResponse(responseCode = "500", description = "SAP system id is not configured."))
	@RequiresNoPermission
	public String synchronizeAbapProjects(@Parameter(description = "The id of the SAP Netweaver system, which shall be configured under `Project Options` or the 'Global SAP Settings'.") @PathParam("sysid") String sapSystemId) throws StorageException {
		// The configuration is resolved before any lock is taken or anything is registered. An
		// unknown system id, or projects with zero or several connections, therefore fail with a
		// 500 and leave no record behind.
		String configurationId = getConfigurationId(sapSystemId);
		AbapMelnevoSyncIndex abapMelnevoSyncIndex = openGlobalIndex(AbapMelnevoSyncIndex.class);

		// Locking on the index class makes the lookup-then-register sequence atomic within this
		// JVM. Two concurrent POSTs for the same configuration therefore get the same id and
		// schedule one job, not two.
		synchronized (AbapMelnevoSyncIndex.class) {
			Optional<String> syncId = abapMelnevoSyncIndex.getSynchronizationId(configurationId);
			// If the configuration already has a synchronization id, that id is returned as is and
			// no further job is scheduled.
			if (syncId.isEmpty()) {
				syncId = Optional.of(abapMelnevoSyncIndex.registerAbapMelnevoSync(configurationId));
				// In shadow mode the record is still created, so callers get an id, but it is
				// marked canceled at once. Polling it then falls into the CANCELED branch and
				// reports false immediately.
				if (ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem())) {
					abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId.get());
				} else {
					scheduleAbapIncrementalSynchronizeTrigger(configurationId);
				}
			}
			return syncId.get();
		}
	}

	/**
	 * Checks if any ABAP project that uses the given SAP system id is currently being synchronized.
	 */
	@GET
	@Path("/is-updating/{updateid}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Checks if any relevant ABAP project is synchronizing", description = "Checks if any ABAP "
			+ "project with a configured SAP system id relative to the given synchronization id (to allow multiple "
			+ "synchronization requests) is currently synchronizing.", tags = "Project", responses = @ApiResponse(responseCode = "500", description = "SAP system id is not configured."))
	@RequiresNoPermission
	public boolean areAbapProjectsUpdating(@Parameter(description = "SAP system id.") @PathParam("sysid") String sapSystemId,
										   @Parameter(description = "Synchronization UUID.") @PathParam("updateid") String syncId) throws StorageException {
		AbapMelnevoSyncIndex abapMelnevoSyncIndex = openGlobalIndex(AbapMelnevoSyncIndex.class);
		String configurationId = getConfigurationId(sapSystemId);

		// The record is looked up by configuration id, not by the raw system id, because that is
		// the key the POST registered it under.
		AbapMelnevoSync abapMelnevoSync = getSynchronizationState(configurationId, syncId, abapMelnevoSyncIndex);
		ProjectSchedulingFilter workerIndexSchedulingFilter =
				openGlobalIndex(WorkerIndex.class).getSchedulingFilterAccess().get();

		// INITIATED reports busy without inspecting any project. DONE and CANCELED are final and
		// always report idle.
		switch (abapMelnevoSync.getState()) {
			case INITIATED:
				return true;
			case UPDATING:
				if (isAnyCommitBeingProcessed(sapSystemId, abapMelnevoSync, workerIndexSchedulingFilter)) {
					return true;
				}
				// When no project has pending work, DONE is written back. Later polls then take
				// the cheap DONE branch instead of rechecking every project's analysis state.
				abapMelnevoSyncIndex.setStateToDone(configurationId, syncId);
				return false;
			case DONE:
			case CANCELED:
				return false;
			default:
				// This is reached only for a state value not listed above. It returns false after
				// the assertion in case assertions do not abort.
				CCSMAssert.fail("No valid synchronization state.");
				return false;
		}
	}

	/**
	 * Returns true as soon as one project visible to the caller meets two conditions: it has not
	 * yet analyzed the sync's commit time on master, and the worker scheduling filter accepts it.
	 * A project the workers cannot schedule never keeps the poll busy. If the record has no commit
	 * time, no project counts as pending, so the result is false and the caller marks the sync
	 * DONE.
	 */
	private boolean isAnyCommitBeingProcessed(String sapSystemId, AbapMelnevoSync abapMelnevoSync,
			ProjectSchedulingFilter workerIndexSchedulingFilter) throws StorageException {
		for (InternalProjectId projectId : getProjectsWithSapSystemId(sapSystemId)) {
			Optional<Instant> commitTime = abapMelnevoSync.getCommitTime();
			if (commitTime.isPresent() && !isCommitProcessed(projectId, commitTime.get().toEpochMilli()) && workerIndexSchedulingFilter.isSchedulable(projectId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the connection configuration ids of every project using the system id and requires
	 * their union to hold exactly one entry. Example: if projects A and B both resolve to {c1}, c1
	 * is returned. If B resolves to c2 instead, the set is {c1, c2} and a 500 is thrown. With no
	 * projects at all, SapSystemIdNotFoundException is thrown before any index is opened.
	 */
	private String getConfigurationId(String sapSystemId) throws StorageException {
		List<InternalProjectId> projectIds = getProjectsWithSapSystemId(sapSystemId);
		if (projectIds.isEmpty()) {
			throw new SapSystemIdNotFoundException(sapSystemId);
		}

		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);
		IndexLayer indexLayer = getIndexLayer();
		// A set is used so that many projects sharing one connection count as a single
		// configuration.
		Set<String> configurationIds = new HashSet<>();
		for (InternalProjectId projectId : projectIds) {
			configurationIds.addAll(
					AbapProjectUtils.resolveSapConfigurationIdsForProject(externalCredentialsIndex,
							indexLayer.openMetaIndex(projectId)));
		}

		if (configurationIds.size() != 1) {
			throw new InternalServerErrorException("There must be exactly one SAP ABAP Connection for all projects "
					+ "with a configured SAP system id.");
		}

		return configurationIds.iterator().next();
	}

	/**
	 * The caller's permissions are passed to the lookup, so only projects the current user may see
	 * take part. Public ids are then mapped to internal ids, and a StorageException from any
	 * single mapping aborts the whole call.
	 */
	private List<InternalProjectId> getProjectsWithSapSystemId(String sapSystemId) throws StorageException,
			SapSystemIdNotFoundException {
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		List<PublicProjectId> publicProjectIds =
				AbapProjectUtils.getProjects(sapSystemId, getIndexLayer(), getPermissions());

		return CollectionUtils.mapWithException(publicProjectIds, projectIndex::resolveToInternalId);
	}


	/**
	 * Turns a missing record into a NotFoundException, so an unknown sync id, or one registered
	 * for another configuration, is answered with 404.
	 */
	private static AbapMelnevoSync getSynchronizationState(String sapSystemId, String syncId,
															 AbapMelnevoSyncIndex abapMelnevoSyncIndex) throws StorageException, NotFoundException {
		AbapMelnevoSync synchronizationState =
				abapMelnevoSyncIndex.getSynchronizationState(sapSystemId, syncId).orElse(null);
		if (synchronizationState == null) {
			throw new NotFoundException("No synchronization found with synchronization id " + syncId);
		}
		return synchronizationState;
	}

	/**
	 * Counts a project as up to date only when two things hold. Its master branch is in
	 * LIVE_ANALYSIS, and the original timestamp of that analysis is at or after the commit time in
	 * epoch milliseconds. Example: with a commit at 1000 ms, an analysis whose original timestamp
	 * is 1200 and which is live is processed. One at 900 is not, nor is a 1200 one that is still
	 * in another state.
	 */
	private boolean isCommitProcessed(IProjectId projectId, long gitCommitTimestamp) throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		TimestampAdjustmentIndex timestampAdjustmentIndex = projectStorageSystem.openProjectIndex(TimestampAdjustmentIndex.class, null);

		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState("master");
		// The analysis-state timestamp is mapped back to its original value before the comparison.
		// If no original is known, the project counts as not processed.
		OptionalLong analysisTimestamp = timestampAdjustmentIndex.getOriginalTimestamp("master",
				Objects.requireNonNull(analysisState).getTimestamp());
		return analysisTimestamp.isPresent() && analysisTimestamp.getAsLong() >= gitCommitTimestamp &&
				analysisState.getState() == EAnalysisState.LIVE_ANALYSIS;
	}

	private void scheduleAbapIncrementalSynchronizeTrigger(String configurationId) throws StorageException {
		// The job is filed under the maintenance project's ids rather than under any of the ABAP
		// projects. It carries the configuration id inside the "sap.abap.system/" string and in
		// the human-readable scheduling reason.
		JobDescriptor synchronizationJob = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, AbapIncrementalSynchronizeTrigger.class,
				null, "sap.abap.system/" + configurationId, "Scheduled due to findings retrieval of SAP system '" + configurationId + "'.");

		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), synchronizationJob);
	}
}
