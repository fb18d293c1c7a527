package com.melnevo.service.external.input;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Import service to import external analysis results into Melnevo.
 * <p>
 * The service is based on the {@link SessionBasedExternalAnalysisServiceBase} that allows to import data in multiple
 * calls, called <i>sessions</i>. Each session can be edited by multiple calls of this service. To start a new session,
 * the endpoints in {@link ExternalAnalysisSessionService} must be called. After all data has been transferred to the
 * session, it needs to be committed, in order to be permanently stored in Melnevo.
 * </p>
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/external-analysis-import-infos")
public class ExternalAnalysisImportService extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Uploads the external findings and metrics from the given {@link ExternalAnalysisImportInfos} for the specified
	 * session.
	 *
	 * @param sessionId   If a session ID is provided, the results will be appended to the session instead of
	 *                    creating a new session. Use "auto-create" in place of a session ID to create a new
	 *                    session, perform the upload, and commit the session in one step.
	 * @param parameters  The query parameters of the upload, e.g. the partition name.
	 * @param externalAnalysisImportInfos The external analysis import infos to be uploaded.
	 * @throws StorageException If something goes wrong on the server.
	 * @apiNote Uploads the external findings and metrics for the specified session.
	 */
	@Operation(summary = "Upload external analysis data",
			description = "Adds external analysis data to the session. " +
					"For performance reasons, it is recommended to batch calls to this service, " +
					"i.e. not commit all files using single calls.",
			tags = {"External Analysis"},
			responses = {
					@ApiResponse(responseCode = "404",
							description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400",
							description = "Partition name not provided."),
					@ApiResponse(responseCode = "404",
							description = "No session with provided id found."),
					@ApiResponse(responseCode = "400",
							description = "Provided partition name is different from the one used to create the " +
									"session."),
					@ApiResponse(responseCode = "400",
							description = "Provided upload message is different from the one used to create the " +
									"session."),
					@ApiResponse(responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400",
							description = "Session has been committed or deleted.")
			})
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadExternalAnalysisResults(
			@Parameter(description = "If session ID is provided, the results will be appended to the " +
					"given session instead of creating a new session. Use \"auto-create\" in place of session ID to " +
					"create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos externalAnalysisImportInfos)
			throws StorageException {
		process(EHttpMethod.POST,
				Collections.singletonList(new ExternalAnalysisImportInfosWrapper(externalAnalysisImportInfos)),
				parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> request,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		// The upload method always passes exactly one wrapped body, so only the first element is
		// read and cast to the wrapper.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(
				((ExternalAnalysisImportInfosWrapper) request.get(0)).getRequestBody()));
	}

	/**
	 * Wraps the request body so that it fits the request-part list expected by the base class's
	 * session processing.
	 */
	private static class ExternalAnalysisImportInfosWrapper implements IExternalUploadRequestPart {

		private final ExternalAnalysisImportInfos requestBody;

		private ExternalAnalysisImportInfosWrapper(ExternalAnalysisImportInfos requestBody) {
			this.requestBody = requestBody;
		}

		public ExternalAnalysisImportInfos getRequestBody() {
			return requestBody;
		}
	}
}
