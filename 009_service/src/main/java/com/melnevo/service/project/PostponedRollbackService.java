/*
 * Lists a project's pending postponed rollbacks and lets one of them be run at once. Both
 * endpoints read the project's PostponedRollbackIndex. Executing a rollback wraps its stored
 * commits in a new rollback descriptor and hands a forced-rollback job for this project to the
 * scheduler.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Service for querying and manipulating postponed rollbacks. */
@Path("api/projects/{project}/postponed-rollbacks")
public class PostponedRollbackService extends ApiBase {

	/** Endpoint to get all postponed rollbacks in a project. */
	@GET
	@Operation(
			summary = "Get postponed rollbacks",
			description = "Returns all postponed rollbacks that are currently pending for the project.",
			tags = {"Project", "Administration"}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public List<PostponedRollbackIndex.PostponedRollback> getAllPostponedRollbacks() throws StorageException {
		// Returns the index's list without any filtering or change. EDIT permission is required
		// even though nothing is modified.
		return openProjectIndex(PostponedRollbackIndex.class, null).getAllPostponedRollbacks();
	}

	/** Endpoint to execute the given postponed rollback directly. */
	@POST
	@Path("execute/{id}")
	@Operation(
			summary = "Execute postponed rollback",
			description = "Executes the postponed rollback of given id right now.",
			tags = {"Project", "Administration"}
	)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void executePostponedRollback(@PathParam("id") String id) throws StorageException {
		PostponedRollbackIndex postponedRollbackIndex = openProjectIndex(PostponedRollbackIndex.class, null);

		// An unknown id becomes a 404 before any job is built.
		PostponedRollbackIndex.PostponedRollback postponedRollback = postponedRollbackIndex.getPostponedRollbackById(id)
				.orElseThrow(() -> new NotFoundException("Unknown pending rollback: " + id));
		// The stored reason is carried into the new descriptor, prefixed so the resulting rollback
		// can be told apart from the original request.
		RollbackRequestedCommitDescriptor rollbackCommit = new RollbackRequestedCommitDescriptor(postponedRollback.rollbackCommits,
				"Execution of postponed rollback: " + postponedRollback.reason);
		// This call exists to run a rollback that was already postponed, so the descriptor is
		// flagged with setMayNotBePostponed(true).
		rollbackCommit.setMayNotBePostponed(true);

		// The job is bound to this project through its internal id and primary public id. It uses
		// the descriptor's rollback id as its last argument.
		JobDescriptor rollbackJob = new JobDescriptor(
				serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(),
				ForceRollbackTrigger.class,
				rollbackCommit,
				"Execution of postponed rollback",
				rollbackCommit.getRollbackId()
		);
		// The method returns once the job is handed to the scheduler. It does not remove the entry
		// from PostponedRollbackIndex itself.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), rollbackJob);
	}

}
