package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.webhook.GitLabWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A REST resource for handling incoming requests from the GitLab server.
 */
@Hidden
@LegacyApi
@Path("gitlab-hook")
public class LegacyGitLabWebHookService extends ApiBase {
	/**
	 * Injected by the JAX-RS runtime, so it is only set on instances the container creates; an
	 * instance built with plain new would have it null.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Handles the incoming requests from the GitLab server and processes the request body depending on the event.
	 * The events which are handled by the service are 'Push Hook' and 'Merge Request Hook'.
	 *
	 * @param event       the request event (e.g. {@code Push Hook}) sent by the GitLab server. It is sent as a header (e.g.
	 *                    POST /gitlab-hook X-Gitlab-Event: Push Hook).
	 * @param requestBody the request body which contains further information about the request.
	 * @return a response to the GitLab server.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitLab server.", description = "Handles the incoming requests from " +
			"the GitLab server and processes the request body depending on the event." +
			" The events which are handled by the service are 'Push Hook' and 'Merge Request Hook'.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(
			@HeaderParam(value = "X-Gitlab-Event") String event,
			@RequestBody byte[] requestBody) throws StorageException {
		// Obtained through the resource context rather than constructed, so the delegate gets its
		// own injected fields and request context. This legacy path only forwards the unchanged
		// header and body; any event handling or response belongs to the delegate.
		GitLabWebHookService resource = resourceContext.getResource(GitLabWebHookService.class);
		// Login is not required here, so the delegate receives unauthenticated requests and must
		// do any checking itself.
		return resource.processWebHook(event, requestBody);
	}
}
