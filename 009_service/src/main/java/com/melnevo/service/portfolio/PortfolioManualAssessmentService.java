/*
 * Exposes REST endpoints that read and change the manual quality-goal assessments kept for one
 * portfolio entry, identified by its UUID, under a project path. Each endpoint opens the
 * PortfolioManualAssessmentIndex through openProjectIndex and makes exactly one call on it, so
 * storage rules such as duplicate handling and matching belong to that index. All four endpoints
 * require only the project VIEW permission.
 */
package com.melnevo.service.portfolio;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.portfolio.manual_assessment.PortfolioManualAssessmentIndex;
import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service for managing the manual quality goal assessments of a project's
 * portfolio entries.
 */
@Path("api/projects/{project}/manual-assessments")
public class PortfolioManualAssessmentService extends ApiBase {

	/**
	 * JAX-RS converts the entryId path segment to a UUID before this method runs, so a malformed
	 * id never reaches the index.
	 */
	@GET
	@Path("{entryId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns portfolio manual assessments",
			tags = "Project",
			description = "Returns portfolio quality goal manual assessments for a given project's portfolio entry.")
	public List<QualityGoalManualAssessment> getPortfolioManualAssessments(
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId)
			throws StorageException {
		// The entry id is passed through as given; whatever the index holds for it, possibly
		// nothing, is returned.
		return openManualAssessmentIndex().getAllAssessments(entryId);
	}

	@PUT
	@Path("{entryId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Adds new manual assessment",
			tags = "Project",
			description = "Adds a new manual assessment to the list of manual assessments for a given project's portfolio entry in the portfolio overview.")
	public void addPortfolioManualAssessment(
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId,
			@Parameter(description = "The new manual assessment") @RequestBody(
					required = true) QualityGoalManualAssessment manualAssessment) throws StorageException {
		// The body is required in the API description. The index decides how a repeated assessment
		// for the same entry is stored.
		openManualAssessmentIndex().addAssessment(entryId, manualAssessment);
	}

	/**
	 * This DELETE carries the assessment to remove in its request body instead of a path id. The
	 * index's removeAssessment decides which stored assessment matches.
	 */
	@DELETE
	@Path("{entryId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Removes a manual assessment",
			tags = "Project",
			description = "Removes a manual assessment from the list of assessments that belong to a project's portfolio entry.")
	public void removePortfolioManualAssessment(
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId,
			@Parameter(description = "The assessment to be removed") @RequestBody(
					required = true) QualityGoalManualAssessment manualAssessment) throws StorageException {
		openManualAssessmentIndex().removeAssessment(entryId, manualAssessment);
	}

	/**
	 * Unlike the add and remove endpoints, this body is not marked required in the API
	 * description. Selection is stored per entry through setSelectedManualAssessment.
	 */
	@POST
	@Path("{entryId}/selected")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Updates the selected manual assessment",
			tags = "Project",
			description = "Updates the currently selected manual assessment for a given project's portfolio entry in the portfolio overview.")
	public void updatePortfolioSelectedManualAssessment(
			@Parameter(description = "The portfolio entry UUID") @PathParam("entryId") UUID entryId,
			@Parameter(description = "The selected manual assessment") @RequestBody QualityGoalManualAssessment manualAssessment)
			throws StorageException {
		openManualAssessmentIndex().setSelectedManualAssessment(entryId, manualAssessment);
	}

	private PortfolioManualAssessmentIndex openManualAssessmentIndex() throws StorageException {
		// A fresh index handle is opened on each call, and no field of this service keeps state
		// between requests.
		return openProjectIndex(PortfolioManualAssessmentIndex.class, null);
	}

}
