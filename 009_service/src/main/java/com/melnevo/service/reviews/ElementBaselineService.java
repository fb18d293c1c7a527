/*
 * Exposes a read-only endpoint that returns the project's code review baseline as a long. It opens
 * the project option index and lets CodeReviewBaselineOption read the value from it.
 */
package com.melnevo.service.reviews;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

/** Allows to get the reviewing baseline */
@Path("api/projects/{project}/baseline")
public class ElementBaselineService extends ApiBase {

	/** Returns the review baseline configured for the project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get review baseline", description = "Allows to retrieve the review baseline for a project.", tags = {
		"Source Code"})
	public long getReviewBaseline() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The review status endpoint reads the same option and treats any review status whose
		// timestamp is at or before this value as absent, so the two endpoints report one shared
		// cutoff.
		return CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);
	}
}
