/*
 * Exposes project-scoped endpoints for external cross-project clone detection: listing found clone
 * classes, reading the detection status, and scheduling a detection run. All three open the same
 * ExternalXCloneIndex of the current project. This class only reads that index or writes the
 * initial waiting status into it. Scheduling hands a job to the scheduler and then records a
 * waiting message, so the status endpoint reflects the request right away.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/audit/external-x-clones")
public class ExternalXCloneService extends ApiBase {

	/**
	 * Returns all found clone classes.
	 */
	@GET
	@Operation(summary = "Get external clone classes", description = "Retrieves the found external clone classes",
			tags = {"Audit"})
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("classes")
	public List<ExternalXCloneClass> getAllExternalCrossClones() throws StorageException {
		// Returns whatever clone classes the project index currently holds; no detection is
		// started by this call.
		return openProjectIndex(ExternalXCloneIndex.class, null).getAllCloneClasses();
	}

	/**
	 * Provides the current state of a running external clone detection.
	 */
	@GET
	@Path("status")
	@Operation(summary = "Get external clone detection status",
			description = "Retrieves the current status of running external clone detection.", tags = {"Audit"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public ExternalXCloneStatus getStatusOfCloneDetection() throws StorageException {
		// The status comes from the same index that scheduleCloneDetectionTrigger writes its
		// waiting message into.
		return openProjectIndex(ExternalXCloneIndex.class, null).getStatus();
	}

	/**
	 * Schedules the external clone detection trigger with the given parameter.
	 */
	@POST
	@Operation(summary = "Schedule external clone detection", description = "Schedules the trigger for external clone "
			+ "detection",
			tags = {"Audit"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public void scheduleCloneDetectionTrigger(
			@RequestBody(required = true) ExternalXClonesParameter parameter) throws StorageException {
		// The job carries this service's internal and primary public ids, the trigger class to run
		// and the posted parameter; its description reads "Scheduled by ExternalXCloneService",
		// since the simple class name is used.
		JobDescriptor job = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				ExternalXCloneTrigger.class, null, parameter, "Scheduled by " + getClass().getSimpleName());
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);

		// The waiting status is written only after scheduleExternalJob returns, so if scheduling
		// throws, the stored status stays as it was.
		openProjectIndex(ExternalXCloneIndex.class, null)
				.updateStatus(new ExternalXCloneStatus("Waiting for trigger to be scheduled..."));
	}
}
