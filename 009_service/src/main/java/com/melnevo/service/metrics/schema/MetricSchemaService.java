/*
 * Exposes a project's metric directory schema for one uniform path type, and the bare endpoint
 * defaults to code paths. Both endpoints go through the static getSchema, which
 * MetricSchemasService also calls for every path type. It replaces a null schema with
 * MetricDirectorySchema.EMPTY, so callers never receive null.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Returns the schema of metric values associated with each path. */
@Path("api/projects/{project}/metric-schema")
public class MetricSchemaService extends ApiBase {
	@GET
	@Operation(summary = "Get metric schema", description = "Returns the metric schema for a project.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		// Without a path segment, the code-path schema is returned.
		return getMetricDirectorySchemaForPath(UniformPath.EType.CODE);
	}

	/** Returns the metric directory schema. */
	@GET
	@Path("{uniformPathType}")
	@Operation(summary = "Get metric schema", description = "Returns the metric schema for a path within a project.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectorySchema getMetricDirectorySchemaForPath(@Parameter(description = "The path for which the metric schema should be fetched") @PathParam("uniformPathType") UniformPath.EType uniformPathType)
			throws StorageException {
		// The project and global storage and the current user come from the request context
		// provided by ApiBase.
		return getSchema(uniformPathType, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
	}

	/**
	 * The strategy is chosen by path type and given a schema retriever factory over the same
	 * project storage, so the schema reflects that project's configuration.
	 */
	public static MetricDirectorySchema getSchema(UniformPath.EType uniformPathType,
			CommitResolvingStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {
		MetricDirectorySchema metricDirectorySchema = MetricRetrievalStrategyFactory.getStrategy(uniformPathType,
				projectStorageSystem, globalStorageSystem, currentUser,
				new MetricSchemaRetrieverFactory(projectStorageSystem)).getMetricDirectorySchema();

		// A null schema becomes MetricDirectorySchema.EMPTY, so API responses and callers that
		// merge or map schemas always get an object.
		if (metricDirectorySchema == null) {
			return MetricDirectorySchema.EMPTY;
		}
		return metricDirectorySchema;
	}
}
