package com.melnevo.service.portfolio;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.portfolio.manual_assessment.QualityGoalManualAssessment;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service endpoints for portfolio overview
 */
public interface IPortfolioOverviewService {

	/**
	 * Retrieves the aggregated overview over all projects
	 */
	@GET
	@Operation(summary = "Get portfolio overview", description = "Retrieves the portfolio overview for projects filtered by labels withing a specified time range", tags = {
			"Reporting" })
	@RequiresNoPermission(description = "Only projects visible to the user are shown in the overview")
	List<PortfolioOverviewService.ProjectPortfolioResult> getPortfolioOverview(
			@Parameter(description = "Time range including the start and end commits.") @BeanParam TimeIntervalBasedServiceQueryOptions timeRange,
			@Parameter(description = "Project portfolio labels to return the overview for.") @QueryParam("labels") List<String> selectedLabels)
			throws StorageException;

	/**
	 * Retrieves all labels available across all visible project options
	 * 
	 * @return A set of all available labels.
	 */
	@GET
	@Path("labels")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get portfolio labels for all projects", tags = {
			"Project" }, description = "Returns portfolio labels for all projects.")
	Set<String> getAllProjectPortfolioLabels() throws StorageException;

	/**
	 * Updates the selected manual assessment of a project.
	 */
	@POST
	@Path("manuals/{project}/selected")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Updates the selected manual assessment", tags = {
			"Project" }, description = "Updates the currently selected manual assessment for a given project in the portfolio overview.")
	void updatePortfolioSelectedManualAssessment(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The selected manual assessment") @RequestBody QualityGoalManualAssessment manualAssessment)
			throws StorageException;

	/**
	 * Returns all manual assessments for a project.
	 */
	@GET
	@Path("manuals/{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns portfolio manual assessments", tags = {
			"Project" }, description = "Returns portfolio quality goal manual assessments for a given project.")
	List<QualityGoalManualAssessment> getPortfolioManualAssessments(
			@Parameter(description = "The id of the project to which manual assessments belongs") @PathParam("project") PublicProjectId projectId)
			throws StorageException;

	/**
	 * Adds a new manual assessment to a project.
	 */
	@PUT
	@Path("manuals/{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Adds new manual assessment", tags = {
			"Project" }, description = "Adds a new manual assessment to the list of manual assessments for a given project in the portfolio overview.")
	void addPortfolioManualAssessment(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The new manual assessment") @RequestBody(required = true) QualityGoalManualAssessment manualAssessment)
			throws StorageException;

	/**
	 * Removes a manual assessment.
	 */
	@DELETE
	@Path("manuals/{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Removes a manual assessment", tags = {
			"Project" }, description = "Removes a manual assessment from the list of assessments that belong to a project.")
	void removePortfolioManualAssessment(
			@Parameter(description = "The id of the project") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "The assessment to be removed") @RequestBody(required = true) QualityGoalManualAssessment manualAssessment)
			throws StorageException;

}
