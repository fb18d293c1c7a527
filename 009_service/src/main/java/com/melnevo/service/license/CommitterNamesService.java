/*
 * Lists the names of committers counted toward the committer-based license within a window of
 * days. GET covers all projects, and POST limits the result to the posted project IDs. Both
 * endpoints first reject a negative window. They then delegate to a CommitterDataCollector built
 * on the index layer. GET passes an empty ID set, which the POST description states is equivalent
 * to including all projects.
 */
package com.melnevo.service.license;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.CommitterDataCollector;
import com.melnevo.index.usage_data.CommitterDisplayName;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides a list of active committers taken into account for the license count
 * using the committer count license.
 */
@Path("api/license/active-committer-names")
public class CommitterNamesService extends ApiBase {

	/**
	 * Calculates a list of committer names taken into account across all projects
	 * for the committer count license.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active committers across all projects", tags = "License", description = "Returns all committers of the last n days (across all projects) that contribute to the license volume")
	public List<CommitterDisplayName> getListOfActiveCommitters(
			@Parameter(description = "Number of days") @QueryParam("number-of-days") @DefaultValue("90") int numberOfDays)
			throws StorageException {

		// A negative window is rejected with HTTP 400 before any index access; zero passes.
		checkParameter(numberOfDays);

		CommitterDataCollector committerDataCollector = new CommitterDataCollector(serviceInfo.getIndexLayer());
		// The empty set stands for all projects, the same as a POST with an empty list.
		return committerDataCollector.collectCommitterNamesForLastNumberOfDays(CollectionUtils.emptySet(),
				numberOfDays);
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active committers for the given primary project IDs", tags = "License", description = "For the given list of primary project IDs, returns all committers of the last n days that "
			+ "contribute to the license volume. If an empty list is provided, all projects will be included (which is equivalent to performing a GET query).")
	public List<CommitterDisplayName> getListOfActiveCommittersForProjects(
			@RequestBody(required = true) Set<String> projectIds,
			@Parameter(description = "Number of days") @QueryParam("number-of-days") @DefaultValue("90") int numberOfDays)
			throws StorageException {

		checkParameter(numberOfDays);

		CommitterDataCollector committerDataCollector = new CommitterDataCollector(serviceInfo.getIndexLayer());
		// An empty posted set gives the same result as the GET endpoint, as the operation
		// description states.
		return committerDataCollector.collectCommitterNamesForLastNumberOfDays(projectIds,
				numberOfDays);
	}

	/**
	 * Only a lower bound is enforced: zero is accepted, and there is no upper limit.
	 */
	private static void checkParameter(int numberOfDays) {
		if (numberOfDays < 0) {
			throw new BadRequestException("Number of days cannot be negative.");
		}
	}

}
