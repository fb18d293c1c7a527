/*
 * Exports LaTeX tables for the current project, one for each requested table type, joined by blank
 * lines. A single data accessor for the project's default branch head and the given uniform path
 * is reused for every table.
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

/** Service for exporting LaTeX tables for projects. */
@Path("api/projects/{project}/audit/latex-table")
public class LatexTableSingleProjectExportService extends LatexTableExportServiceBase {

	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Export Latex metric table", description = "Service for exporting Latex tables containing metrics for the project.", tags = {
			"Audit" })
	public String getSingleProjectLatexTable(@BeanParam LatexTableExportParameters parameters,
			@Parameter(description = "The uniform path for which metrics should be returned.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		StringBuilder stringBuilder = new StringBuilder();

		// Built once before the loop; the project name comes from the request's primary public id,
		// and the alias is the localized application-project label.
		ProjectDataAccessor accessor = createProjectDataAccessor(
				serviceInfo.getPrimaryPublicId().toString(),
				parameters.language.getMessage(EAuditMessageKey.APPLICATION_PROJECT), uniformPath);

		for (EAuditExportTable metric : parameters.metrics) {
			// No subproject accessors are passed, so each creator sees only this project's data.
			stringBuilder.append(getLatexTable(metric, parameters.language, accessor)).append("\n\n");
		}

		return stringBuilder.toString();
	}
}
