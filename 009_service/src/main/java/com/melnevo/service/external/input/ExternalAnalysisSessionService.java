package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service that allows to get a session id in order to import external analysis data into Melnevo.
 */
@Path("api/projects/{project}/external-analysis/session")
public class ExternalAnalysisSessionService extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Obtains an active session to upload external analysis data in.
	 *
	 * @param parameters The query parameters.
	 * @throws StorageException If something goes wrong on the server.
	 */
	@Operation(summary = "Get session ID",
			description = "Obtains a new session ID. Using session ID allows to perform external uploads in " +
					"multiple calls that all belong to the same session.",
			tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "400",
					description = "Partition name not provided."),
			@ApiResponse(responseCode = "404",
					description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400",
					description = "Upload was rejected, because it refers to a timestamp too far back in time.")
	})
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public String createSession(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		LOGGER.traceEntry("createSession(parameters={})", parameters);
		// The partition is required before any session is created, so a request without one fails
		// without leaving a session behind.
		requirePartition(parameters);
		logManager.logParameters(EHttpMethod.POST, parameters);
		LOGGER.trace("Opening external analysis status index ...");
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		LOGGER.trace("Creating new session ...");
		// The status is stored only after the session exists and success has been logged, so a
		// failed creation records no status.
		ExternalAnalysisSessionInfo session = createNewSession(parameters);
		LOGGER.trace("Logging success and storing external upload status ...");
		logManager.logSuccess();
		storeStatus(statusIndex, session, true);
		return LOGGER.traceExit(session.getSessionId());
	}

	/**
	 * Commits the session such that it gets inserted into the server.
	 *
	 * @param sessionId If a session ID is provided, the results will be appended to the session instead of
	 *                  creating a new session. Use "auto-create" in place of a session ID to create a new
	 *                  session, perform the upload, and commit the session in one step.
	 * @throws StorageException If something goes wrong on the server.
	 * @apiNote Commits and closes the given session.
	 */
	@Operation(summary = "Commit session",
			description = "Commits and closes the given session.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "404",
							description = "No session with provided id found.")
			})
	@POST
	@Path("{sessionId}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void commitAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the " +
					"given session instead of creating a new session. Use \"auto-create\" in place of session ID to " +
					"create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId)
			throws StorageException {
		logManager.logHttpMethod(EHttpMethod.POST);

		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex =
				openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		// Committing a session that is unknown fails here, before success is logged or any status
		// is stored.
		ExternalAnalysisSessionInfo session = commitSession(sessionId, sessionIndex);
		logManager.logSuccess();
		storeStatus(statusIndex, session, true);
	}

	/**
	 * Deletes the session to destroy the session if necessary.
	 *
	 * @param sessionId If a session ID is provided, the results will be appended to the session instead of
	 *                  creating a new session. Use "auto-create" in place of a session ID to create a new
	 *                  session, perform the upload, and commit the session in one step.
	 * @throws StorageException If something goes wrong on the server.
	 * @apiNote Deletes the current session. Subsequent committing is no longer possible.
	 */
	@Operation(summary = "Delete session",
			description = "Deletes a session in case of abortion.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "404",
							description = "No session with provided id found.")
			})
	@DELETE
	@Path("{sessionId}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the " +
					"given session instead of creating a new session. Use \"auto-create\" in place of session ID to " +
					"create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId)
			throws StorageException {
		logManager.logHttpMethod(EHttpMethod.DELETE);

		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex =
				openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		// After deletion the session can no longer be committed; the status index is still
		// updated, recording the deleted session.
		ExternalAnalysisSessionInfo session = deleteSession(sessionId, sessionIndex);
		logManager.logSuccess();
		storeStatus(statusIndex, session, true);
	}

	/**
	 * Session management calls its own commit and delete helpers directly and never goes through
	 * the shared request processing, so this hook does nothing.
	 */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> request,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters) {
		// Nothing to process, this service only manages sessions
	}
}
