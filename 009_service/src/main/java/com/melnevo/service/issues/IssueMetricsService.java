/*
 * Keeps the save-issue-query call reachable under the issues metrics path by handing the request
 * to IssueQueriesService, whose own POST carries the same permission. The delegate is obtained
 * from the JAX-RS resource context.
 */
package com.melnevo.service.issues;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/issues/metrics")
public class IssueMetricsService {

	/**
	 * Injected by the JAX-RS runtime for each request.
	 */
	@Context
	private ResourceContext resourceContext;

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0, deprecatedSince = EMelnevoVersion.VERSION_7_4_0)
	@Operation(summary = "Save issue query", description = "Creates an issue query descriptor in the system.", tags = {"Issues",
			"Stored Queries"})
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_QUERIES)
	public void saveIssueQueryDescriptor(@RequestBody(required = true) StoredQueryDescriptor storedQueryDescriptor)
			throws StorageException {
		// Getting the delegate from the resource context rather than creating it with new lets the
		// runtime build it and inject its fields.
		IssueQueriesService resource = resourceContext.getResource(IssueQueriesService.class);
		resource.saveIssueQueryDescriptor(storedQueryDescriptor);
	}
}
