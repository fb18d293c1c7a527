package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * ABAP specific endpoints to retrieve findings
 */
public interface IAbapElementFindingsServiceApi {

	/**
	 * Gets the visible ABAP findings for the entire project.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get all ABAP findings",
			description = "Returns all findings for the given project.",
			tags = { "Findings","SAP" },
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "One of the filter options is invalid."
					)
			}
	)
	ExtendedFindingsWithCount getAbapFindings(@BeanParam FindingsFilterSettings filterSettings,
											  @BeanParam FindingSortOptions sortOptions,
											  @BeanParam FindingsPaginationOptions paginationOptions) throws StorageException;

	/**
	 * Gets the visible ABAP findings for the given path and its sub tree if it is a container.
	 *
	 * @param objectType        the type of the object that should be queried
	 * @param sourceObject      the object name as stored in Melnevo
	 * @param reportMissingObjects Should the findings app report missing objects in the log
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{objectType}/{sourceObject}")
	@Operation(
			summary = "Get ABAP findings",
			description = "Returns findings for an ABAP source object, function group, or project. The element is " +
					"expected in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'.",
			tags = { "Findings", "SAP" },
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "One of the filter options is invalid."
					)
			}
	)
	ExtendedFindingsWithCount getAbapFindings(
			@PathParam("objectType") EAbapObjectType objectType,
			@PathParam("sourceObject") UniformPath sourceObject,
			@BeanParam FindingsFilterSettings filterSettings,
			@BeanParam FindingSortOptions sortOptions,
			@BeanParam FindingsPaginationOptions paginationOptions,
			@QueryParam("report-missing-objects") @Parameter(
					description = "Whether missing source objects are logged in the service log.") @DefaultValue("true") boolean reportMissingObjects) throws StorageException;

}
