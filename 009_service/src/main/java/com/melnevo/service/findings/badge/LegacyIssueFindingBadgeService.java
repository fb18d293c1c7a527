/*
 * Keeps an older badge URL working by forwarding each request to IssueFindingBadgeService. The
 * resource is obtained from the JAX-RS resource context, so it is set up by the container rather
 * than created with new. Its SVG bytes are wrapped in a Response with an explicit SVG media type.
 * An InternalServerErrorException from badge creation is turned into a plain-text reply.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** Provide issue findings badge using only issue ID. */
@Hidden
@LegacyApi
@Path("p/{project}/issue-finding-badge.svg")
public class LegacyIssueFindingBadgeService extends ApiBase {

	/**
	 * Injected by the container and needed to get the delegate resource with its request context.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Retrieve issue findings badge using only issue ID. */
	@GET
	@Path("{issueId}")
	@Badge
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue finding badge", description = "Creates a finding badge for the given issue.")
	@Produces("*/*")
	public Response getIssueFindingBadge(
			@Parameter(description = "ID of the issue to create a finding badge for. "
					+ "The format is the connector ID of the originating issue tracker/requirements management tool "
					+ "(as specified in the connector settings in the project configuration), followed by the "
					+ "separator '|', followed by the ID of the issue, as it is provided by the external issue "
					+ "tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported "
					+ "using an issue tracker connector with the connector ID \"issues1\". "
					+ "The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID "
					+ "(e.g. \"TS-123\") is also supported but discouraged.")
			@PathParam("issueId") String issueId) throws StorageException {
		// The cast relies on the context returning an instance of the requested class.
		IssueFindingBadgeService resource = (IssueFindingBadgeService) resourceContext
				.getResource(IssueFindingBadgeService.class);
		try {
			// The SVG type is set here on the response, since this method itself declares that it
			// produces any type.
			return Response.ok(resource.getIssueFindingBadge(issueId), "image/svg+xml").build();
		} catch (InternalServerErrorException e) {
			// A failed badge still yields status 200 with the text "failure"; other exceptions,
			// such as StorageException, are not caught and propagate.
			return Response.ok("failure", MediaType.TEXT_PLAIN_TYPE).build();
		}
	}
}
