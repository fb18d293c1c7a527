/*
 * Serves the extended resource types of an element at a given commit. The commit parameter becomes
 * a history option, and both indexes are opened with it, so path resolution and type lookup read
 * the same point in history. The requested path is first mapped to a unique architecture element
 * path through the metrics-to-architecture mapping index. Only that resolved path is looked up in
 * the extended resource type index.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The resource server service for queries about extended resource types.
 */
@Path("api/projects/{project}/ext-resource-type")
public class ExtendedResourceTypeService extends ApiBase {

	/** Returns the extended resource types of the element identified by the given uniform path. */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get extended resource types", description = "Returns the extended resource types for an element.", tags = "Source Code")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EnumSet<EExtendedResourceType> getExtendedResourceTypes(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(ExtendedResourceTypeIndex.class,
				historyAccessOption);

		// Resolve the given path to its unique architecture element path at query time.
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(
				uniformPath.toString(),
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));
		// Without a unique resolution, the type index is never queried.
		if (resolvedPath.isPresent()) {
			return extendedTypeIndex.getResourceTypes(resolvedPath.get());
		}
		// An empty set, not null, is returned when the path does not resolve, so the response is
		// an empty collection rather than a missing value.
		return EnumSet.noneOf(EExtendedResourceType.class);
	}

}
