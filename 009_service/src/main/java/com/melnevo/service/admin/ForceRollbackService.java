/*
 * Exposes a hidden HTML form and a form POST that force a project branch back to a commit
 * timestamp by scheduling a rollback job rather than rolling back directly. performForcedRollback
 * is shared with the all-branches service. It checks that the project has an internal ID, rejects
 * implausible timestamps and builds one commit descriptor per branch. It then schedules a
 * ForceRollbackTrigger job and finally records a critical event carrying the job's rollback ID.
 */
package com.melnevo.service.admin;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.user.User;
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

/** Rollback service. */
@Path("api/projects/{project}/debug/force-rollback")
public class ForceRollbackService extends ServerRenderedPageServiceBase {

	@Context
	private ICriticalEventLogger criticalEventLogger;

	@GET
	@Hidden
	@Operation(
			summary = "Perform rollback",
			description = "Provides an UI to force a rollback to a given commit. This should only be used for debugging and recovery operations.",
			tags = "Project"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackPage() {
		return buildHttpFormPage();
	}

	@POST
	@Operation(
			summary = "Perform rollback",
			description = "This service allows to force a rollback to a given commit. This should only be used for debugging and recovery operations. For manual operations, use the UI provided by the GET request.",
			tags = "Project"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollback(@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		// Rolls back only the branch named in the submitted commit descriptor, passed as a
		// one-element set.
		performForcedRollback(commitDescriptor, Collections.singleton(commitDescriptor.getBranchName()), getUser(),
				serviceInfo, criticalEventLogger);
	}

	/** Performs a forced rollback for each of the given {@code branchNames}. */
	/* package */ static void performForcedRollback(UnresolvedCommitDescriptor commitDescriptor, Set<String> branchNames,
												   User user, IMelnevoServiceInfo serviceInfo, ICriticalEventLogger criticalEventLogger) throws StorageException {
		// Without an internal ID no job can be addressed, so the request fails with 404 before
		// anything is validated or scheduled.
		if (serviceInfo.getInternalId() == null) {
			throw new NotFoundException(String.format("Could not find a project with ID %s.",
					serviceInfo.getPrimaryPublicId()));
		}

		// Validation precedes scheduling, so a rejected timestamp leaves no job behind.
		validateCommitParameter(commitDescriptor);
		// Every branch gets the same timestamp; an empty set produces an empty list.
		List<CommitDescriptor> commitDescriptors = branchNames.stream()
				.map(branchName -> new CommitDescriptor(branchName, commitDescriptor.getTimestamp())).toList();

		// For example, three branches give multiBranch=true, while a single branch or an empty set
		// gives false.
		boolean multiBranch = commitDescriptors.size() > 1;
		String reason = "Forced rollback to %s (multiBranch=%s) by user %s"
				.formatted(commitDescriptor.getTimestamp(), multiBranch, user.getUsername());
		RollbackRequestedCommitDescriptor rollbackDescriptor =
				new RollbackRequestedCommitDescriptor(commitDescriptors, reason);
		// Each call passes a fresh random UUID, and the reason string serves both as the rollback
		// descriptor's reason and as the job's description.
		JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				ForceRollbackTrigger.class, rollbackDescriptor, reason, UUID.randomUUID());
		ISchedulerCommunicator.getInstance().scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);

		// Logged only after scheduleExternalJob returns, so an exception from scheduling skips the
		// critical event.
		criticalEventLogger.logCriticalEventMessage(serviceInfo.getInternalId(), "Forced rollback event",
				rollbackJob.getRollbackId());
	}

	private static void validateCommitParameter(UnresolvedCommitDescriptor commitDescriptor)
			throws BadRequestException {
		long timestamp = commitDescriptor.getTimestamp();
		// Rejects values above 100000 up to and including 631148400000. For example, 5000000 is
		// rejected, while 50000 and any value above the upper bound pass.
		if (timestamp > 100000 && timestamp <= 631148400000L) {
			throw new BadRequestException(
					"Very low timestamp for rollback given. Please ensure to enter ms since 01/01/1970 0:00");
		}
	}

}
