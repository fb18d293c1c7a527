/*
 * Gathers the schema of every uniform path type of a project into a map keyed by the enum
 * constant's name. Each lookup goes through MetricSchemaService.getSchema, so a type without a
 * schema maps to the empty schema rather than to null.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns all metric schemas for a project
 */
@Path("api/projects/{project}/metric-schemas")
public class MetricSchemasService extends ApiBase {

	@GET
	@Operation(summary = "Get metric schemas", description = "Returns all metric schemas of a project.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, MetricDirectorySchema> getMetricDirectorySchemas() throws StorageException {
		// A HashMap does not keep the enum order, so clients must look schemas up by type name.
		Map<String, MetricDirectorySchema> metricSchemas = new HashMap<>();
		// One schema lookup is made for each EType constant, so adding a path type adds an entry
		// here automatically.
		for (UniformPath.EType pathType : UniformPath.EType.values()) {
			metricSchemas.put(pathType.name(), MetricSchemaService.getSchema(pathType, getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser()));
		}

		return metricSchemas;
	}
}
