/*
 * Produces an ETag fragment from the JSON form of the project's branch tags option, so changing
 * the configured tags changes the fragment.
 */
package com.melnevo.service.project.branch_tags;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.commons.util.JsonUtils;

public class BranchTagsOptionContributor implements IETagContributor {
    @Override
    public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) throws Exception {
        ProjectOptionIndex projectOptionIndex = serviceInfo.getProjectStorageSystem().openProjectIndex(ProjectOptionIndex.class, null);

        // When no option is stored, this serializes a default option with an empty tag list.
        BranchTagsOption option = BranchTagsOption.getBranchTagsOption(projectOptionIndex);
        return JsonUtils.serializeToJSON(option);
    }
}
