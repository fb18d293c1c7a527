/*
 * Lets an administrator force every branch of a project back to one commit timestamp, through an
 * HTML form served on GET and a form-encoded POST that carries out the rollback. The POST collects
 * the project's branch names from the repository change index and resolves the submitted commit.
 * It then hands both to the shared routine in ForceRollbackService, so the project check,
 * timestamp validation, job scheduling and logging all happen there.
 */
package com.melnevo.service.admin.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.repository.BranchesInfo;
import com.melnevo.service.repository.ProjectBranchesService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/admin/debug/force-rollback-all-branches")
public class ForceRollbackAllBranchesService extends ServerRenderedPageServiceBase {

	@Context
	private ICriticalEventLogger criticalEventLogger;

	@GET
	@Hidden
	@Operation(summary = "Perform rollback", description = "Provides an UI to force a rollback to a given commit on all branches. This should only be used for debugging and recovery operations.", tags = {
			"Project" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackAllBranchesPage() {
		return buildHttpFormPage();
	}

	@POST
	@Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given commit on all branches. This should only be used for debugging and recovery operations. For manual operations, use the UI provided by the GET request.", tags = {
			"Project" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollbackAllBranches(
			@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		// The branches come from this lookup, made with the requesting user's permissions and
		// username, not from the form, so the set rolled back is whatever this returns.
		BranchesInfo branchInfo = ProjectBranchesService.getBranchesInfo(
				getPermissions(),
				false,
				openProjectIndex(ProjectRepositoryChangeIndex.class, null),
				getUser().getUsername());

		Set<String> branchNames = branchInfo.getAllBranches();
		CommitDescriptor resolvedCommitDescriptor = resolve(commitDescriptor);
		// Only the timestamp of the resolved commit matters downstream, because each branch gets
		// its own descriptor at that time. The branch inside the submitted commit is therefore
		// used only while resolving it.
		ForceRollbackService.performForcedRollback(resolvedCommitDescriptor, branchNames, getUser(), serviceInfo,
				criticalEventLogger);
	}
}
