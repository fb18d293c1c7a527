/*
 * Serves an HTTP GET that loads a code element by uniform path at the requested commit and returns
 * a short natural-language summary produced by the AI engine named in the request path.
 */
package com.melnevo.service.ai;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.resource.TokenElementServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides AI generated summaries of elements
 */
@Path("api/projects/{project}/ai/{engine}/content")
public class TokenElementAiService extends ApiBase {

	@GET
	@Operation(summary = "Get an AI generated summary for an element",
			description = "Retrieves the AI summary for an element.", tags = {"Source Code"})
	@Path("summary")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getAiSummary(
			@Parameter(description = "The interal name of the configured AI engine to use.") @PathParam("engine") String engine,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the token element info for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath
	) throws StorageException, ServiceCallException {
		// The history option derived from the commit parameter makes the summary describe the
		// element as it was at that branch and timestamp.
		TokenElementInfo element = TokenElementServiceUtils.retrieveElement(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(commit));
		// A missing element yields a bare 404 with no message, before any engine call is made.
		if (element == null) {
			throw new NotFoundException();
		}

		// The prompt embeds the element's uniform path and its full text, so prompt size grows
		// with the file size.
		String prompt = "Summarize the content of the following code file, which is named '"
				+ element.getUniformPath() + "'. Be brief about it.\n\n" + element.getText();
		// The engine's completion is returned as the response body unchanged; errors from the
		// engine call propagate as ServiceCallException.
		return serviceInfo.getAiEngineProvider().complete(engine, prompt);
	}
}
