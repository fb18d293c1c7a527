/*
 * Serves one read endpoint that looks up an execution unit by path and partition in the execution
 * unit index, read at the point in history chosen by the optional t parameter, and answers 404
 * when nothing is stored there.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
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
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/execution-units/{executionUnit}")
public class ExecutionUnitsService extends ApiBase {

	@GET
	@Path("partitions/{partition}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get execution unit", description = "Returns a execution unit.", tags = "Tests")
	public ExecutionUnit getExecutionUnit(
			@PathParam("executionUnit")
			@Parameter(description = "The execution unit to return.")
			UniformPath executableUnitPath,

			@PathParam("partition")
			@Parameter(description = "The partition of the execution unit")
			String partition,

			@QueryParam("t")
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) " +
					"for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit
	) throws StorageException {
		// The commit parameter is turned into a history option before the index is opened, so the
		// lookup sees the index as of that commit or timestamp.
		ExecutionUnitIndex testImplementationIndex =
				openProjectIndex(ExecutionUnitIndex.class, determineHistoryOption(commit));
		ExecutionUnit executionUnit = testImplementationIndex.getExecutionUnit(partition, executableUnitPath);
		// A null lookup becomes a NotFoundException, which JAX-RS maps to a 404 response rather
		// than an empty body.
		if (executionUnit == null) {
			throw new NotFoundException("Execution unit " + executableUnitPath + " does not exist!");
		}
		return executionUnit;
	}
}
