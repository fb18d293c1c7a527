/*
 * REST endpoint at api/guidelines that returns the guidelines held by the shared GuidelineMapping
 * singleton, through one GET method that requires no permission.
 */
package com.melnevo.service.rules;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import eu.galriro.check.framework.core.registry.Guideline;
import eu.galriro.check.framework.core.registry.GuidelineMapping;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all guidelines available in this Melnevo version.
 */
@Path("api/guidelines")
public class GuidelineService extends ApiBase {

	/**
	 * Returns all guidelines found in the current Melnevo version.
	 */
	@GET
	@Operation(summary = "Get guidelines", description = "Gets all guidelines available in the current Melnevo " +
			"version.", tags = "Miscellaneous",
			responses = {
					@ApiResponse(responseCode = "400", description = "Language not supported.")
			})
	@RequiresNoPermission(description = "No permission needed since every user can explore guidelines with the check " +
			"explorer.")
	public List<Guideline> getAllGuidelines() {
		// Copies the guidelines into a new ArrayList on each call, so the response list is
		// separate from the mapping's own collection; the guideline objects themselves are not
		// copied.
		return new ArrayList<>(GuidelineMapping.getInstance().getGuidelines());
	}

}
