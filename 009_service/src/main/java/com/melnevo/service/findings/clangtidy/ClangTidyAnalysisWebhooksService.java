/*
 * Receives the execution server's "analysis completed" callback and tells the scheduler that the
 * ClangTidy pull job for the given project and commit is ready to run. The session key appears
 * only in the log message.
 */
package com.melnevo.service.findings.clangtidy;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyOutsourcedAnalysisPull;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * REST endpoints to receive notifications from the execution service (webhooks).
 */

@Path("api/analysis/clangtidy")
public class ClangTidyAnalysisWebhooksService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * POST end point to receive an analysis completed notification from the execution server to inform this Melnevo
	 * that the analysis results are now available for the given session key.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Receive an \"analysis completed\" notification from the clang-tidy execution server", description = "Receiver for the \"analysis completed\" notification from execution server to Melnevo server.\n" +
			"After the notification, this Melnevo server will query the analysis results from the execution server.\n", tags = "External Analysis", responses = @ApiResponse(responseCode = "404", description = "No session found with the given key."))
	@Path("completion-hook")
	public void receiveAnalysisCompletedConfirmation(
			@QueryParam("sessionKey") String sessionKey,
			@QueryParam("projectId") IProjectId projectId,
			@QueryParam("commitDescriptor") UnresolvedCommitDescriptor commit) throws StorageException {
		LOGGER.debug("Received completion confirmation for session '{}'. Setting pull trigger to ready now.",
				sessionKey);

		IndexLayer indexLayer = getIndexLayer();
		// The job is addressed by project and commit, not by session key: the external project ID
		// is resolved to the internal ID, the commit descriptor goes through resolve, and the job
		// is named by the simple class name of ClangTidyOutsourcedAnalysisPull. The ready command
		// is sent through the index layer's message broker.
		ISchedulerCommunicator.getInstance()
				.sendSetJobReadyCommand(indexLayer.getMessageBroker(),
						indexLayer.resolveToInternalProjectId(projectId),
						resolve(commit),
						ClangTidyOutsourcedAnalysisPull.class.getSimpleName());
	}
}
