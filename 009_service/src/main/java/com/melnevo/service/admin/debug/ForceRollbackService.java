/*
 * Schedules a forced rollback of a project to a commit timestamp, either for the branch of the
 * submitted commit or, through the static performForcedRollback, for any set of branch names
 * another service supplies. The static routine first checks that the project exists and rejects
 * suspiciously small timestamps. It then builds one commit descriptor per branch, wraps them in a
 * job for the rollback trigger, hands the job to the scheduler and finally logs a critical event.
 */
package com.melnevo.service.admin.debug;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.user.User;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/admin/debug/force-rollback")
public class ForceRollbackService extends ServerRenderedPageServiceBase {

	@Context
	private ICriticalEventLogger criticalEventLogger;

	@GET
	@Hidden
	@Operation(summary = "Perform rollback", description = "Provides an UI to force a rollback to a given commit. This should only be used for debugging and recovery operations.", tags = {
			"Project" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackPage() {
		return buildHttpFormPage();
	}

	@POST
	@Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given commit. This should only be used for debugging and recovery operations. For manual operations, use the UI provided by the GET request.", tags = {
			"Project" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollback(
			@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		CommitDescriptor resolvedCommitDescriptor = resolve(commitDescriptor);
		// Wrapping the commit's own branch in a singleton set makes this the single-branch case,
		// so the job reason reports multiBranch=false.
		performForcedRollback(
				resolvedCommitDescriptor,
				Collections.singleton(resolvedCommitDescriptor.getBranchName()),
				getUser(),
				serviceInfo,
				criticalEventLogger);
	}

	static void performForcedRollback(
			CommitDescriptor commitDescriptor,
			Set<String> branchNames,
			User user,
			IMelnevoServiceInfo serviceInfo,
			ICriticalEventLogger criticalEventLogger) throws StorageException {
		// A null internal id fails the request with 404, naming the public id, before any
		// validation or scheduling takes place.
		if (serviceInfo.getInternalId() == null) {
			throw new NotFoundException(
					String.format("Could not find a project with ID %s.", serviceInfo.getPrimaryPublicId()));
		}
		validateCommitParameter(commitDescriptor);

		// Every branch gets a descriptor at the same timestamp. An empty set yields an empty list,
		// and the job is still scheduled, with multiBranch=false.
		List<CommitDescriptor> commitDescriptors = branchNames.stream()
				.map(branchName -> new CommitDescriptor(branchName, commitDescriptor.getTimestamp())).toList();

		boolean multiBranch = commitDescriptors.size() > 1;
		String reason = "Forced rollback to %s (multiBranch=%s) by user %s"
				.formatted(commitDescriptor.getTimestamp(), multiBranch, user.getUsername());
		// The same reason text is stored both inside the rollback descriptor and as the job's own
		// reason.
		JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				ForceRollbackTrigger.class, new RollbackRequestedCommitDescriptor(commitDescriptors, reason), reason,
				UUID.randomUUID());

		ISchedulerCommunicator.getInstance().scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);
		// Logging comes after scheduleExternalJob, so if scheduling throws, no critical event is
		// written.
		criticalEventLogger.logCriticalEventMessage(serviceInfo.getInternalId(), "Forced rollback event",
				rollbackJob.getRollbackId());
	}

	private static void validateCommitParameter(CommitDescriptor commitDescriptor)
			throws BadRequestException {
		long timestamp = commitDescriptor.getTimestamp();
		// Rejects timestamps above 100,000 up to and including 631,148,400,000. For example,
		// 1,000,000 fails, while 50,000, 1,700,000,000,000 and any negative value pass.
		if (timestamp > 100_000 && timestamp <= 631_148_400_000L) {
			throw new BadRequestException(
					"Very low timestamp for rollback given. Please ensure to enter ms since 01/01/1970 0:00");
		}
	}
}
