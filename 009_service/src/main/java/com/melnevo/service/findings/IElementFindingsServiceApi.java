package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Endpoints to retrieve {@link TrackedFinding}s
 */
public interface IElementFindingsServiceApi {

	/**
	 * Generic description shared by the findings retrieval methods.
	 *
	 * @see #BAD_REQUEST_DESCRIPTION
	 */
	String GENERIC_DESCRIPTION =
			"For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only " +
					"retrieve findings in a specific category and/or group. There is an upper limit for the number " +
					"of returned findings.";

	/**
	 * Generic description for the "400 Bad Request" response that may be documented for some of the filter
	 * parameters.
	 */
	String BAD_REQUEST_DESCRIPTION = "One of the filter options is invalid.";

	/** Gets all visible findings for a resource, optionally filtered by category or group. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@Operation(
			summary = "Get findings",
			description = "Gets a list of all findings. Findings can be filtered by path prefix. " + GENERIC_DESCRIPTION,
			tags = "Findings",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = BAD_REQUEST_DESCRIPTION
					)
			}
	)
	List<ExtendedTrackedFinding> getFindings(@BeanParam FindingsRequestOptions options)
			throws StorageException;

	/**
	 * Gets findings with the given IDs.
	 */
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@Operation(
			summary = "Get findings with provided ids",
			description = "Gets a list of all findings with provided ids.",
			tags = "Findings",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = BAD_REQUEST_DESCRIPTION
					)
			}
	)
	List<TrackedFinding> getFindingsWithIds(
			@RequestBody List<String> findingIds,
			@QueryParam("t") @Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor,
			@Parameter(
					description = "If this is true, only spec item findings are to be shown.")
			@QueryParam("only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings) throws StorageException;

	/** Gets all visible findings for a resource, optionally filtered by category or group. */
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get findings with false positive counts",
			description = "Gets a list of all findings with additional information on . " + GENERIC_DESCRIPTION,
			tags = "Findings",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = BAD_REQUEST_DESCRIPTION
					)
			}
	)
	PaginatedFindingsWithCount getFindingsWithCount(
			@BeanParam FindingsRequestOptions request) throws StorageException;

	/** Exports the findings of a resource in the given format. */
	@GET
	@Path("export/{format}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Export findings",
			description = "Exports findings for the element with the provided uniform path in the given format.",
			tags = "Findings",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = BAD_REQUEST_DESCRIPTION
					)
			}
	)
	Response getFindingsExport(@BeanParam FindingsExportRequestOptions request) throws StorageException;
}
