/*
 * Declares the newer pre-commit REST contract as three JAX-RS operations over JSON. A POST uploads
 * changed files against a branch and optional revision hints. A GET on a token path polls for the
 * analysis result, and a DELETE removes pre-commit branches. The upload and poll operations return
 * a raw Response so that the implementation chooses the status code. Their schema annotations tell
 * the OpenAPI generator that the body is a PreCommit3Result. Unlike the legacy interface, no
 * method declares StorageException. Every operation requires VIEW permission on the project.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

public interface IPreCommit31ServiceApi {

	/**
	 * Two responses are documented: a 202 and a second entry with no responseCode, which in the
	 * Swagger annotation denotes the default response. Both describe a token and/or errors, and
	 * polling is only meaningful when no error is fatal.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Uploads file for pre-commit analysis",
			description = """
					Uploads new changes and analyzes them on a user-specific pre-commit branch.""",
			responses = {
					@io.swagger.v3.oas.annotations.responses.ApiResponse(
							responseCode = "202",
							description = "Returns a token and/or a list of errors. When none of the errors is fatal, the token can be used for polling until the analysis has finished.",
							content = @io.swagger.v3.oas.annotations.media.Content(
									schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = PreCommit3Result.class)
							)
					),
					@io.swagger.v3.oas.annotations.responses.ApiResponse(
							description = "Returns a token and/or a list of errors. When none of the errors " +
									"is fatal, the token can be used for polling until the analysis has finished.",
							content = @io.swagger.v3.oas.annotations.media.Content(
									schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = PreCommit3Result.class)
							))
			},
			tags = "Pre-Commit"
	)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_2_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	Response requestPreCommitAnalysis(@QueryParam("branch") String branch,
									  @QueryParam("revision-hint")
									  @io.swagger.v3.oas.annotations.Parameter(description = "One or more revisions this pre-commit upload " +
											  "is based on in descending order to proximity; " +
											  "the first revision is the one closest to the upload. " +
											  "If no revisions are provided, the upload will be " +
											  "based on latest revision of the default branch.")
									  List<String> revisionHints,
									  @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "The paths and content of added, changed or deleted files. Files are considered deleted if null content is given.", required = true)
									  Map<CodeUniformPath, @Nullable String> uploadData);

	/**
	 * The result is either finished findings and/or errors, or a fresh token for the next poll.
	 * LegacyPreCommit3Service reads the PreCommit3Result from this Response's entity.
	 */
	@GET
	@Path("{token}")
	@Produces(MediaType.APPLICATION_JSON)
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Polls for pre-commit analysis results",
			description = "Returns analysis results when ready or another token for further polling otherwise.",
			responses = {
					@io.swagger.v3.oas.annotations.responses.ApiResponse(
							responseCode = "200",
							description = "Returns a list of findings and/or errors result, when ready. " +
									"Otherwise, returns a token that can be used for further polling until the analysis has finished.",
							content = @io.swagger.v3.oas.annotations.media.Content(
									schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = PreCommit3Result.class)
							)
					),
					@io.swagger.v3.oas.annotations.responses.ApiResponse(
							description = "Returns a list of findings and/or errors result, when ready. " +
									"Otherwise, returns a token that can be used for further polling until the analysis has finished.",
							content = @io.swagger.v3.oas.annotations.media.Content(
									schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = PreCommit3Result.class)
							))
			},
			tags = "Pre-Commit"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_2_0)
	Response pollPreCommitResults(@PathParam("token") String token);

	/**
	 * Both query parameters are optional. Without branch, all of the user's pre-commit branches
	 * are removed, and without username, the current user is meant. Per the parameter description,
	 * targeting another user needs the administrative-services permission.
	 */
	@DELETE
	@io.swagger.v3.oas.annotations.Operation(
			summary = "Removes a pre-commit branch",
			description = "Removes data associated with a user's pre-commit branches.",
			tags = "Pre-Commit"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_2_0)
	void deletePreCommitBranch(
			@QueryParam("branch") @io.swagger.v3.oas.annotations.Parameter(
					description = "The pre-commit branch to remove. If not given, all the user's pre-commit branches are removed."
			) String branch,
			@QueryParam("username") @io.swagger.v3.oas.annotations.Parameter(
					description = "The name of the user for which the pre-commit branch should be removed. Defaults to " +
							"the current user if not set. Removing pre-commit branches " +
							"of another user requires the \"Access Administrative Services\" permission."
			) String username
	);

}
