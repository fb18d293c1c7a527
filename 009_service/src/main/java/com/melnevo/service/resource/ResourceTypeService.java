/*
 * Reports resource types for a uniform path and for its children at a requested commit. Both
 * endpoints pick a resolution strategy from the path and the project storage system and delegate
 * the actual lookup to it. The single-type endpoint can retry on the default branch head when the
 * requested commit yields UNKNOWN, which lets callers classify paths that exist only on the
 * default branch. Responses are cached with ETags built from the analysis state, the request,
 * issues and spec items.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for retrieving the {@link EResourceType} of a resource or its children. */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class, IssueContributor.class,
		SpecItemContributor.class })
@Path("api/projects/{project}/resource-type")
public class ResourceTypeService extends ApiBase {

	/** Retrieves the {@link EResourceType} of a resource represented by a uniform path. */
	@GET
	@Operation(summary = "Get resource type", description = "Retrieves the type of a resource represented by a uniform path", tags = {
			"Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EResourceType getResourceType(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the resource type for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Determines if the resource type should be searched in the default branch head "
					+ "in case not found for the given commit.") @QueryParam("check-default-branch") boolean checkDefaultBranch)
					throws StorageException {
		// The strategy depends on the path, so it is chosen per request before any lookup.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());

		// The same history option is used for the first lookup and for the comparison against the
		// default branch head below.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		EResourceType resourceType = resourceResolutionStrategy.getResourceTypeForPath(uniformPath,
				historyAccessOption);

		// The default branch head is read on every call, even when check-default-branch is false
		// and no fallback can happen.
		HistoryAccessOption defaultBranchHead = readDefaultBranchHead();
		// The fallback runs only when the flag is set, the first lookup gave UNKNOWN and the
		// requested option differs from the head. For example, a type that is UNKNOWN on a feature
		// branch with the flag set is looked up again on the default head. If the request already
		// targets the head, the same lookup is not repeated.
		if (checkDefaultBranch && (resourceType == EResourceType.UNKNOWN)
				&& !historyAccessOption.equals(defaultBranchHead)) {
			// The fallback result is returned as is, so it may also be UNKNOWN.
			return resourceResolutionStrategy.getResourceTypeForPath(uniformPath, defaultBranchHead);
		}

		// Without the flag, an absent boolean query parameter arrives as false, so this result is
		// returned directly.
		return resourceType;
	}

	/**
	 * Retrieves the {@link EResourceType} of children of the resource represented by a uniform path. For children that
	 * are containers, this will be the type of the last resource with more than one child in the container path.
	 */
	@GET
	@Path("children")
	@Operation(summary = "Get children resource types", description = "Retrieves the types of children of the resource represented by a uniform path. For children that are containers, this will be the type of their deepest relative path with more than one child", tags = {
			"Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, EResourceType> getChildrenResourceTypes(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the children resource types for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
					throws StorageException {
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());

		// The children are resolved at the same commit as the parent path, with the strategy's
		// boolean argument fixed to true.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return resourceResolutionStrategy.getResourceChildTypesForPath(uniformPath, true, historyAccessOption);
	}
}
