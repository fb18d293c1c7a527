/*
 * Returns the container information for a uniform path passed as a query parameter, at the commit
 * named by the optional t parameter. A resolution strategy, chosen from the path and the project
 * storage system, does the lookup. The service itself only turns the commit into a history option
 * and logs when nothing is found.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service for retrieving the information about a resource (e.g. a file or a directory). */
@Path("api/projects/{project}/directory")
@Cache(maxAge = 1)
public class ResourceInfoService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieves a resource or a sub-tree of resources specified by a uniform path. */
	@GET
	@Operation(summary = "Get the resource/directory information", description = "Retrieves the resource/directory information for a resource or a resource sub-tree.", tags = {
			"Project" }, responses = {
					@ApiResponse(responseCode = "404", description = "The resource for the given uniform path could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ContainerInfo getResourceInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the resource/directory information for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
					throws StorageException {

		// The strategy is picked from the path on every request, so different kinds of paths can
		// be resolved by different strategies.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());

		// The history option derived from the commit parameter decides which state of the project
		// the container information describes.
		ContainerInfo container = resourceResolutionStrategy.getContainerInfoForPath(uniformPath,
				determineHistoryOption(commit));

		// A missing resource is only logged. The null is still returned as the response body, so
		// no exception is raised here.
		if (container == null) {
			LOGGER.warn("The resource for the uniform path " + uniformPath + " could not be found.");
		}

		// Depending on the strategy, the returned container may describe a single resource or a
		// sub-tree of resources below the path.
		return container;
	}
}
