/*
 * Checks a posted branching configuration for consistency and returns the problem message as plain
 * data instead of raising an HTTP error.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

/**
 * Validate regular expressions for branches
 */
@Path("api/branching-configuration/validation")
public class BranchingConfigurationValidationService {

	/**
	 * For given branching configuration validation errors will be shown, if any.
	 *
	 * @param branchingConfiguration JSON representation of the {@link ProjectBranchingConfiguration}
	 */
	@PUT
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Validates a branching configuration",
			description = "Validates a given branching configuration.",
			tags = "Project",
			responses = { @ApiResponse(responseCode = "204", description = "In case of a successful validation"),
					@ApiResponse(responseCode = "200", description = "An error message in case of validation errors")})
	public static String validateBranchingConfiguration(@RequestBody(required = true) ProjectBranchingConfiguration branchingConfiguration) {
		// Only ProjectConfigurationException is turned into a message; any other exception from
		// checkConsistency propagates.
		try {
			branchingConfiguration.checkConsistency();
			// A null result from a JAX-RS resource method is sent as 204 No Content, which is the
			// documented success response.
			return null;
		} catch (ProjectConfigurationException e) {
			// The exception message is sent as a 200 body, so clients must read the body to tell a
			// failure from a success.
			return e.getMessage();
		}
	}

}
