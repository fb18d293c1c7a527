package com.melnevo.service.dashboard;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.UUID;

import org.solmerio.engine.index.shared.PublicProjectId;

public class DashboardFromTemplateCreateServiceQueryOptions {


	/** The name of the parameter specifying the name of the dashboard within the query string. */
	static final String DASHBOARD_NAME_PARAMETER = "dashboard-name";

	/** The name of the parameter specifying the projectId of the dashboard within the query string. */
	static final String PROJECT_ID_PARAMETER = "project";

	/** The name of the parameter specifying the template of the dashboard within the query string. */
	static final String TEMPLATE_PARAMETER = "template";

	/** The name of the parameter specifying the path of the dashboard within the query string. */
	static final String PATH_PARAMETER = "path";

	/** ID of the dashboard template. */
	@Parameter(description = "ID of the template to use as base for the new dashboard.", required = true)
	@QueryParam(TEMPLATE_PARAMETER)
	private UUID templateId;

	/** ID of the project to use as dashboard's datasource. */
	@Parameter(description = "ID of the project to use as datasource for the new dashboard.", required = true)
	@QueryParam(PROJECT_ID_PARAMETER)
	private PublicProjectId projectId;

	/** Name of the new dashboard. */
	@Parameter(description = "Name of the new dashboard.", required = true)
	@QueryParam(DASHBOARD_NAME_PARAMETER)
	private String dashboardName;

	/** The path within the project to use as dashboard's datasource. */
	@Parameter(description = "Path within the project to use as datasource for the new dashboard.")
	@QueryParam(PATH_PARAMETER)
	private String path;

	/**
	 * Template, project and dashboard name are documented as required but not checked here, so
	 * each getter may return null when the parameter is absent.
	 */
	public UUID getTemplateId() {
		return templateId;
	}

	public PublicProjectId getProjectId() {
		return projectId;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	/**
	 * Optional; null when the query string has no path, which the caller maps to an empty
	 * replacement.
	 */
	public String getPath() {
		return path;
	}
}
