/*
 * Returns the resolved signal dimensions of one Simulink model as text, taken from the
 * SimulinkDimensionalityIndex at the point in history given by the t parameter. Its single GET
 * follows the same steps as the data types debug service: open the index, look up the model by
 * uniform path, and answer 404 when nothing is found.
 */
package com.melnevo.service.debug.simulink;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

/** Service for debugging purposes */
@Path("api/projects/{project}/debug/simulinkdimensions/{uniformPath}")
public class DebugSimulinkDimensionService extends ApiBase {

	/**
	 * Returns a string representation of the resolved Simulink signal dimensions.
	 * 
	 * @throws StorageException
	 *             if project index cannot be read
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Operation(summary = "Get resolved Simulink signal dimensions", description = "Returns a string representation of the resolved Simulink signal dimensions.", tags = {
			"Debugging", "Simulink" })
	public String getResolvedSimulinkSignalDimensions(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally be "
					+ "prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The t query value, optionally prefixed with a branch, is converted by
		// determineHistoryOption before the index is opened.
		SimulinkDimensionalityIndex index = getProjectStorageSystem().openProjectIndex(
				SimulinkDimensionalityIndex.class, determineHistoryOption(commit));

		// The lookup key is the string form of the uniform path.
		SimulinkResolvedDimensions resolvedDimensions = index.getSignalDimensions(uniformPath.toString());
		// No entry for the path yields null, which becomes an HTTP 404 through NotFoundException.
		if (resolvedDimensions == null) {
			throw new NotFoundException("No resolved data types for model " + uniformPath + " found!");
		}

		// The text comes from SimulinkResolvedDimensions.toString.
		return resolvedDimensions.toString();
	}

}
