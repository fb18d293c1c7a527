/*
 * Legacy, hidden ABAP findings listing with two GET endpoints under the same base path. One covers
 * the whole code root and the other one ABAP object given as OBJTYPE/OBJNAME. The first retrieves
 * findings through the inherited filter, sort and pagination routine. The second delegates to
 * AbapElementFindingsService, obtained from the JAX-RS resource context. Both pass their
 * ExtendedFindingsWithCount through applyLegacyType together with the requested response format
 * and the resolved commit.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.service.findings.options.LegacyFindingsRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Findings listing service specialized to ABAP.
 */
@Path("p/{project}/abap-findings")
@LegacyApi
@Hidden
public class LegacyAbapElementFindingsService extends ElementFindingsServiceBase {

	/**
	 * Injected by the JAX-RS runtime. The second endpoint uses it to get
	 * AbapElementFindingsService as a container-managed resource with its own injections applied,
	 * rather than constructing it with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Returns all ABAP findings. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
		summary = "Get all ABAP findings",
		description = "Returns all findings for the given project."
	)
	public Response getAbapFindings(@BeanParam LegacyFindingsRequestOptions requestOptions) throws StorageException {
		// UniformPath.codeRoot() makes the query span the whole code. Filter, sort and pagination
		// options all come from the same bean parameter.
		ExtendedFindingsWithCount findingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
			UniformPath.codeRoot(),
			false,
			requestOptions.getFindingsFilterSettings(),
			requestOptions.getSortOptions(),
			requestOptions.getPaginationOptions());

		// The commit named in the filter settings is resolved here and handed to the legacy
		// conversion alongside the response format.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat(),
			resolve(requestOptions.getFindingsFilterSettings().getCommit()));
	}

	/** Returns findings for an object type or an individual ABAP file in the given project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
		summary = "Get ABAP findings",
		description = "Returns findings for an ABAP source object, function group, or project. The element"
					  + " is expected in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'."
	)
	@Path("{objectType}/{sourceObject : .*}")
	public Response getAbapFindings(@PathParam("objectType") EAbapObjectType objectType,
									@PathParam("sourceObject") UniformPath sourceObject,
									@BeanParam LegacyFindingsRequestOptions requestOptions,
									@Parameter(description = "Whether missing source objects are logged in the service log.")
									@QueryParam("report-missing-objects") @DefaultValue("true")
									boolean reportMissingObjects) throws StorageException {

		// The sourceObject template uses the pattern .*, so it may span slashes. For example,
		// 'FUGR/!ABC!MY_FUNCTION_GROUP' binds objectType FUGR and sourceObject
		// '!ABC!MY_FUNCTION_GROUP'.
		AbapElementFindingsService abapElementFindingsService =
			resourceContext.getResource(AbapElementFindingsService.class);

		// reportMissingObjects is true when the query parameter is absent, because of its
		// @DefaultValue.
		ExtendedFindingsWithCount abapFindings = abapElementFindingsService.getAbapFindings(objectType, sourceObject,
			requestOptions.getFindingsFilterSettings(),
			requestOptions.getSortOptions(), requestOptions.getPaginationOptions(), reportMissingObjects);
		// The response is built exactly as in the whole-project variant, so both endpoints return
		// the same legacy shape.
		return applyLegacyType(abapFindings, requestOptions.getResponseFormat(),
			resolve(requestOptions.getFindingsFilterSettings().getCommit()));
	}
}
