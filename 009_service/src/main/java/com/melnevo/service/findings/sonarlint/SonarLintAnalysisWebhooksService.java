/*
 * Handles an unauthenticated POST to completion-hook that carries a session key, a project ID and
 * a commit. It logs the session key and asks the scheduler to mark the SonarLint pull job for that
 * project and commit as ready. Callers must supply a project and commit that can be resolved,
 * because both are resolved before the command is sent.
 */
package com.melnevo.service.findings.sonarlint;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisPull;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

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
 * Receives completion notifications of external SonarLint analysis sessions.
 */
@Path("api/analysis/sonarlint")
public class SonarLintAnalysisWebhooksService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * Receives the confirmation that the analysis of the given session is completed and sets the pull job for the
	 * given project and commit to ready.
	 */
	@POST
	@RequiresNoLogin
	@Operation(summary = "Get SonarLint analysis results", description = "Gets the SonarLint analysis results. Results may be incomplete if the session is not in the completed status.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session found with the given key.")
	})
	@Path("completion-hook")
	public void receiveAnalysisCompletedConfirmation(
			@QueryParam("sessionKey") String sessionKey,
			@QueryParam("projectId") IProjectId projectId,
			@QueryParam("commitDescriptor") UnresolvedCommitDescriptor commit
	) throws StorageException {
		LOGGER.debug("Received completion confirmation for session '{}'. Setting pull trigger to ready now.",
				sessionKey);

		IndexLayer indexLayer = getIndexLayer();
		// The project ID from the query is mapped to the internal project ID through the index
		// layer, and the commit is passed through the inherited resolve. The job is addressed by
		// the simple class name of SonarLintIndependentAnalysisPull, so renaming that class
		// changes which job this command targets.
		ISchedulerCommunicator.getInstance().sendSetJobReadyCommand(
				indexLayer.getMessageBroker(),
				indexLayer.resolveToInternalProjectId(projectId),
				resolve(commit),
				SonarLintIndependentAnalysisPull.class.getSimpleName()
		);
	}
}
