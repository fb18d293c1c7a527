/*
 * Counts how many revisions on a merge request's source branch still have analysis work open. The
 * project is resolved through the global project index. An unknown project or a missing
 * sourceBranch parameter yields 0 rather than an error, so callers cannot tell "nothing left" from
 * "nothing found". Otherwise the non-historized progress index of the project is read and matching
 * entries are counted.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/merge-requests/analysis-progress-info")
public class MergeRequestAnalysisProgressInfoService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Retrieves the analysis progress of the given merge request in terms of commits left to be analyzed", tags = {
			"Merge Requests" })
	public long getCommitsLeftToAnalyze(
			@Parameter(description = "The name of the project.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The source branch of the merge request.") @QueryParam("sourceBranch") String sourceBranch) throws StorageException {

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// tryResolveProject yields an Optional, and orElse(null) folds the not-found case into the
		// null check below.
		ProjectInfo project = projectIndex.tryResolveProject(projectId).orElse(null);
		if (project == null || sourceBranch == null) {
			return 0;
		}

		ProjectAnalysisProgressIndex analysisProgressIndex = getIndexLayer().openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project);
		List<RevisionAnalysisProgress> analysisProgress = analysisProgressIndex.getProgress();

		// Entries are counted, not their workOpen values summed: three entries on branch "feature"
		// with workOpen 5, 0 and 2 give 2.
		return analysisProgress.stream().filter(x -> x.commit().getBranchName().equals(sourceBranch) && x.workOpen() > 0).count();
	}
}
