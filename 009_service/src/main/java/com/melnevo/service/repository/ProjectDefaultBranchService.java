/*
 * Answers which branch a UI should show first for a project. This is the project's preselected UI
 * branch when the global ProjectIndex resolves the project and has one set; otherwise it is the
 * default branch name.
 */
package com.melnevo.service.repository;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/default-branch")
public class ProjectDefaultBranchService extends ApiBase {

    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
    @Operation(summary = "Get the first branch name to be displayed in the UI.", description = "Get the first branch name to be displayed in the UI. This is either the preselected UI branch or the default branch.", tags = {"Project"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
    public String getFirstUIBranchNameForProject(@PathParam("project") PublicProjectId projectId) throws StorageException {
        // An unresolved project and a null preselected branch both fall back to
        // getDefaultBranchName(). Because orElse takes a value rather than a supplier, that method
        // runs on every call, even when the preselected branch is returned.
        return openGlobalIndex(ProjectIndex.class).tryResolveProject(projectId)
                .flatMap(projectInfo -> Optional.ofNullable(projectInfo.getPreselectedUIBranch()))
                .orElse(getDefaultBranchName());
    }
}
