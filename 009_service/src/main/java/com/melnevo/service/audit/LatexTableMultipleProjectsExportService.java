/*
 * Exports LaTeX tables that compare three projects: one with application and test code combined,
 * one with application code only and one with test code only. For each requested table type it
 * builds data accessors for the three projects at their code root and default branch head. It then
 * calls the inherited getLatexTable with the combined project as the main accessor. The tables are
 * joined with blank lines into one string response.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for exporting LaTeX tables for projects and its corresponding
 * application and test subprojects.
 */
@Path("api/audit/latex-table")
public class LatexTableMultipleProjectsExportService extends LatexTableExportServiceBase {

	/**
	 * Adds the three project names as required query parameters "application", "test" and "all" to
	 * the shared language and table-type parameters.
	 */
	private static class MultiLatexTableExportParameters extends LatexTableExportServiceBase.LatexTableExportParameters {
		@Parameter(description = "The project with corresponding application code.", required = true)
		@QueryParam("application")
		private String applicationProject;

		@Parameter(description = "The project with corresponding test code.", required = true)
		@QueryParam("test")
		private String testProject;

		@Parameter(description = "The project with test and application code combined.", required = true)
		@QueryParam("all")
		private String allProject;
	}

	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Export Latex metric table", description = "Service for exporting Latex tables containing metrics for a given project as well as the corresponding test and application subprojects.", tags = {
			"Audit" })

	public String getMultiProjectLatexTable(@BeanParam MultiLatexTableExportParameters parameters) throws StorageException {
		StringBuilder stringBuilder = new StringBuilder();
		// Each table type gives one table, followed by two newlines so consecutive LaTeX tables
		// are separated by a blank line.
		for (EAuditExportTable metricName : parameters.metrics) {
			stringBuilder.append(getLatexTableForMultipleProjects(metricName, parameters));
			stringBuilder.append("\n\n");
		}
		return stringBuilder.toString();
	}

	private String getLatexTableForMultipleProjects(EAuditExportTable metricName, MultiLatexTableExportParameters parameters) throws StorageException {
		// All three accessors are rebuilt for every table type, so N table types open each
		// project's storage N times.
		ProjectDataAccessor applicationProjectAccessor = createProjectDataAccessor(parameters.applicationProject,
				parameters.language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), UniformPath.codeRoot());
		ProjectDataAccessor testProjectAccessor = createProjectDataAccessor(parameters.testProject,
				parameters.language.getMessage(EAuditMessageKey.TEST_PROJECT), UniformPath.codeRoot());
		// Each alias is the localized label for its role, taken from the requested language.
		ProjectDataAccessor allProjectAccessor = createProjectDataAccessor(parameters.allProject,
				parameters.language.getMessage(EAuditMessageKey.ALL_PROJECT), UniformPath.codeRoot());

		// The combined project is the main accessor, and the subprojects follow in the order
		// application, then test.
		return getLatexTable(metricName, parameters.language, allProjectAccessor,
				applicationProjectAccessor, testProjectAccessor);
	}
}
