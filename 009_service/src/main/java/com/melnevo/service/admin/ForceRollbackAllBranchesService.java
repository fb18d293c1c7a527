/*
 * Offers a hidden HTML form and a form POST that roll back every branch of a project to one commit
 * timestamp. The POST gathers live, deleted and anonymous branch names from the project's
 * repository change index. It hands them, together with the request's user and service info, to
 * ForceRollbackService.performForcedRollback, which does the validation, job scheduling and event
 * logging.
 */
package com.melnevo.service.admin;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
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

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Rollback service for all branches. */
@Path("api/projects/{project}/debug/force-rollback-all-branches")
public class ForceRollbackAllBranchesService extends ServerRenderedPageServiceBase {

	/**
	 * Injected by the framework and passed on so the shared rollback routine can record a critical
	 * event.
	 */
	@Context
	private ICriticalEventLogger criticalEventLogger;

	@GET
	@Hidden
	@Operation(
			summary = "Perform rollback",
			description = "Provides an UI to force a rollback to a given commit on all branches. This should only be used for debugging and recovery operations.",
			tags = "Project"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackAllBranchesPage() {
		// The page comes entirely from the inherited buildHttpFormPage.
		return buildHttpFormPage();
	}

	@POST
	@Operation(
			summary = "Perform rollback",
			description = "This service allows to force a rollback to a given commit on all branches. This should only be used for debugging and recovery operations. For manual operations, use the UI provided by the GET request.",
			tags = "Project"
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollbackAllBranches(@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		BranchesInfo branchInfo = ProjectBranchesService.getBranchesInfo(getPermissions(), false,
				openProjectIndex(ProjectRepositoryChangeIndex.class, null), getUser().getUsername());
		// The union keeps each branch name once even if it appears in several categories. Only the
		// commit's timestamp is used afterwards, so the branch named in the submitted form plays
		// no part here.
		Set<String> branchNames = CollectionUtils.unionSet(branchInfo.getLiveBranches(),
				branchInfo.getDeletedBranches(), branchInfo.getAnonymousBranches());

		// With more than one branch the rollback reason is marked multiBranch=true.
		ForceRollbackService.performForcedRollback(commitDescriptor, branchNames, getUser(), serviceInfo,
				criticalEventLogger);
	}

}
