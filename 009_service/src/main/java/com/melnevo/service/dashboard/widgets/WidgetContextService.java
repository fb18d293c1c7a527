/*
 * Gathers, for each project the caller can see, the metric directory schema for code paths and
 * returns the schemas keyed by public project ID. The caller's visible projects are resolved to
 * primary public IDs. For each one, its project storage, the global storage and the current user
 * are passed to the schema lookup.
 */
package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.metrics.schema.MetricSchemaService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Endpoints to provide information needed to fill the widget config
 */
@Path("api/dashboards/widget-context")
public class WidgetContextService extends ApiBase {

	/**
	 * Wrapper for the actual data that is returned by our API.
	 */
	private static class WidgetContext {

		/**
		 * Names the JSON property that carries the map.
		 */
		private static final String SCHEMAS_BY_PROJECT_ID_PROPERTY = "schemasByProjectId";

		@JsonProperty(SCHEMAS_BY_PROJECT_ID_PROPERTY)
		private final Map<String, MetricDirectorySchema> schemasByProjectId = new HashMap<>();

	}

	/**
	 * Returns metric schemas by public project ID.
	 */
	@GET
	@Operation(summary = "Returns all accessible projects along with their metric schema", tags = "Dashboards")
	@RequiresNoPermission(description = "The permissions will be checked at runtime (this service works cross-project)")
	public WidgetContext getWidgetContext() throws StorageException {
		WidgetContext context = new WidgetContext();

		// This is where access is limited, since the endpoint itself requires no permission: only
		// projects visible to the caller are listed.
		List<PublicProjectId> projectIds =
				ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		for (PublicProjectId projectId : projectIds) {
			// The string form of the ID is the key, so if two IDs print alike, the later schema
			// replaces the earlier one.
			context.schemasByProjectId.put(projectId.toString(),
					MetricSchemaService.getSchema(UniformPath.EType.CODE, getProjectStorageSystem(projectId),
							getGlobalStorageSystem(), getUser()));
		}

		return context;
	}

}
