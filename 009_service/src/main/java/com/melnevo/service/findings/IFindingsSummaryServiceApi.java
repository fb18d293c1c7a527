package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Endpoints to retrieve {@link FindingsSummaryInfo}.
 *
 * @see FindingsSummaryInfo
 */
public interface IFindingsSummaryServiceApi {

	/**
	 * Gets summaries for the findings lists.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get summaries for all findings",
			description = "Gets the list of finding summaries for an element or a resource sub-tree.",
			tags = "Findings",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "One of the filter options is invalid."
					)
			}
	)
	FindingsSummaryInfo getFindingsSummary(
			@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@BeanParam FindingsFilterSettings filterSettings,
			@QueryParam("report-categories-without-findings") @Parameter(description = "Whether finding categories " +
					"without findings will be included.") boolean reportCategoriesWithoutFindings,
			@QueryParam("report-guideline-rules-without-findings") @Parameter(description = "Whether guidelines rules " +
					"without findings will be included.") boolean reportGuidelineRulesWithoutFindings)
			throws StorageException;
}
