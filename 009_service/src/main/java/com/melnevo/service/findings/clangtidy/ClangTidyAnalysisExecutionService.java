/*
 * Exposes REST endpoints through which an execution server accepts, tracks and returns ClangTidy
 * analysis sessions. A POST derives a session key from the project, commit and request parameters.
 * It then stores the request context, schedules a maintenance trigger for the analysis runner and
 * records a SCHEDULED status. Status and results are read back by that key from global indexes:
 * the status index holds the session state, the context index keeps the original parameters, and
 * the findings cache index maps per-file input hashes to results. Results are found through hashes
 * recomputed from the stored parameters, and an administrative DELETE empties the findings cache
 * and the status index.
 */
package com.melnevo.service.findings.clangtidy;

import com.google.common.hash.HashCode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisContext;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisContextIndex;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisFindingsCacheIndex;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisRunner;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Endpoint to initiate ClangTidy analysis on the machine where this Service is running on.
 */
@Path("api/analysis/clangtidy-execution")
public class ClangTidyAnalysisExecutionService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Accepts an ClangTidy analysis request and schedules the analysis to be executed. The session key for later
	 * retrieval of the request is returned.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Request a ClangTidy analysis", description = "Opens and schedules a new ClangTidy analysis session, returning the session key.", tags = "External Analysis")
	public String requestAnalysisAndOpenSession(@QueryParam("projectId") @Nullable IProjectId projectId,
                                                @QueryParam("commitDescriptor") @Nullable UnresolvedCommitDescriptor commit,
                                                @QueryParam("returnAddress") @Nullable String returnAddress,
                                                @RequestBody(required = true) ClangTidyOutsourcedAnalysisRequestParameters parameters)
            throws StorageException, IOException, ServiceCallException {
		// The file count is passed as a supplier, so the size call only runs when debug logging is
		// enabled.
		LOGGER.debug("Received request for ClangTidy analysis on {} file(s).", () -> parameters.analysisSubjectInfos()
				.size());

		// Project, commit and return address must all be present; if any of them is null, no
		// session is created and a ServiceCallException reports all three values.
		if (projectId != null && commit != null && returnAddress != null) {
			// The key is computed before scheduling so that scheduleAnalysisTrigger can detect an
			// existing session with the same key and skip scheduling it twice; the same key is
			// returned in both cases.
			String sessionKey = generateSessionKey(projectId, commit, parameters);
			scheduleAnalysisTrigger(projectId, commit, returnAddress, parameters, sessionKey);
			return sessionKey;
		} else {
			throw new ServiceCallException(
					String.format("If one of project ID, commit or return address is provided, all of them are required. " +
							"Provided project ID '%s', commit '%s' and return address '%s'.", projectId, commit, returnAddress));
		}
	}

	/**
	 * Lets external servers or users query the status of the specified ClangTidy analysis session.
	 */
	@GET
	@Path("status")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Get the status of a ClangTidy Analysis session", description = "Gets the status of the given session. May return the 'unknown' status, if no session was found for the given key.", tags = "External Analysis")
	public EClangTidyOutsourcedAnalysisStatus getAnalysisStatus(@QueryParam("sessionKey") String sessionKey)
			throws StorageException, NotFoundException {
		Optional<EClangTidyOutsourcedAnalysisStatus> status =
				getIndexLayer().openGlobalIndex(ClangTidyOutsourcedAnalysisStatusIndex.class)
						.getStatus(sessionKey);

		// An absent status becomes a NotFoundException, which JAX-RS turns into a 404 response
		// instead of returning a status value.
		if (status.isEmpty()) {
			LOGGER.debug("Received request to read status of session '{}'; Session is not found.", sessionKey);
			throw new NotFoundException("Session " + sessionKey + " is not found");
		}

		LOGGER.debug("Received request to read status of session '{}'; current status is {}.", sessionKey,
				status.get().name());
		return status.get();
	}

	/**
	 * Lets external servers or users query the results of the specified ClangTidy analysis session.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Get ClangTidy analysis results", description = "Gets the ClangTidy analysis results. Results may be incomplete if the session is not in the completed status.", tags = "External Analysis", responses = @ApiResponse(responseCode = "404", description = "No session found with the given key."))
	public List<ClangTidyResultsTransport> getAnalysisResultsByPath(
			@QueryParam("sessionKey") String sessionKey) throws StorageException {
		LOGGER.debug("Received request to read ClangTidy findings for session '{}'.", sessionKey);

		IndexLayer indexLayer = getIndexLayer();
		// The stored context is required because it holds the original request parameters from
		// which the per-file input hashes are recomputed; an unknown key gives a 404.
		ClangTidyOutsourcedAnalysisContext context =
				indexLayer.openGlobalIndex(ClangTidyOutsourcedAnalysisContextIndex.class)
						.getContext(sessionKey)
						.orElseThrow(() -> new NotFoundException("No session found with key '" + sessionKey + "'."));

		// call to cache index to get the analysis results.
		Map<String, String> fileAnalysisHashes = CollectionUtils.map(ClangTidyOutsourcedAnalysisHashUtils
				.computeInputHashCodesForSubjectFiles(context.parameters()), Function.identity(), HashCode::toString);
		// fileAnalysisHashes maps each subject file's uniform path to its input hash string, and
		// the cache is keyed by these hashes, so the lookup depends only on the file inputs and
		// not on the session key.
		Map<String, ClangTidyResultsTransport> cachedResultsByHash = indexLayer
				.openGlobalIndex(ClangTidyOutsourcedAnalysisFindingsCacheIndex.class)
				.readCache(fileAnalysisHashes.values());

		List<ClangTidyResultsTransport> resultsByUniformPath = new ArrayList<>();
		// Every requested file yields exactly one entry, even before anything is cached; a file
		// whose hash has no cached result gets an empty result for its path, which is why results
		// look incomplete while the analysis is still running.
		for (Map.Entry<String, String> entry : fileAnalysisHashes.entrySet()) {
			String uniformPath = entry.getKey();
			String inputHash = entry.getValue();

			ClangTidyResultsTransport results =
					cachedResultsByHash.getOrDefault(inputHash, ClangTidyResultsTransport.emptyResult(uniformPath));
			resultsByUniformPath.add(results);
		}

		return resultsByUniformPath;
	}

	/**
	 * Clear the cache stored on an execution server.
	 */
	@DELETE
	@Path("clearResultsCache")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Clear analysis results cached on this Execution Server for a given project", description = "The execution server caches analysis results and serves them if the same analysis request comes again. This DELETE request clears that cache of analysis results.", tags = "External Analysis")
	public void clearResultsCache() throws StorageException {
		// The status index is cleared too, so a later request producing the same session key finds
		// no status and is scheduled again instead of being treated as already done; stored
		// contexts are left in place.
		getIndexLayer().openGlobalIndex(ClangTidyOutsourcedAnalysisFindingsCacheIndex.class).clear();
		getIndexLayer().openGlobalIndex(ClangTidyOutsourcedAnalysisStatusIndex.class).clear();
	}

	/**
	 * Builds an xxHash64 over the project ID, the branch name, the commit timestamp as bytes and
	 * the decimal text of parameters.hashCode(), returned as the decimal string of the 64-bit
	 * value, which may be negative. Identical inputs give identical keys as long as hashCode
	 * matches.
	 */
	private String generateSessionKey(@Nullable IProjectId projectId, @Nullable UnresolvedCommitDescriptor commit,
									  ClangTidyOutsourcedAnalysisRequestParameters parameters) {
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		if (projectId != null && commit != null) {
			XXHashUtils.updateHash(hash, projectId.toString());
			XXHashUtils.updateHash(hash, commit.getBranchName());
			XXHashUtils.updateHash(hash, ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		} else {
			// Without both project and commit, a random UUID makes the key differ on every call.
			XXHashUtils.updateHash(hash, UUID.randomUUID().toString());
		}
		XXHashUtils.updateHash(hash, String.valueOf(parameters.hashCode()));

		return String.valueOf(hash.getValue());
	}

	private void scheduleAnalysisTrigger(@Nullable IProjectId projectId, @Nullable UnresolvedCommitDescriptor commit,
										 @Nullable String returnAddress, ClangTidyOutsourcedAnalysisRequestParameters parameters,
										 String sessionKey) throws StorageException {
		ClangTidyOutsourcedAnalysisStatusIndex statusIndex =
				openGlobalIndex(ClangTidyOutsourcedAnalysisStatusIndex.class);
		Optional<EClangTidyOutsourcedAnalysisStatus> currentSessionStatus = statusIndex.getStatus(sessionKey);

		// Only a missing status or an ERROR status lets scheduling go ahead; SCHEDULED or any
		// later state returns early, so repeated identical requests do not start a second
		// analysis.
		if (currentSessionStatus.isPresent() &&
				currentSessionStatus.get() != EClangTidyOutsourcedAnalysisStatus.ERROR) {
			// a session with a non-error status is present, so the analysis is already scheduled, running or done
			return;
		}
		try {
			ClangTidyOutsourcedAnalysisContext context = new ClangTidyOutsourcedAnalysisContext(returnAddress,
					projectId, commit, parameters);
			// The context is stored under the session key before the trigger is scheduled, so it
			// already exists when the trigger is queued; the results endpoint later reads the
			// parameters from it.
			openGlobalIndex(ClangTidyOutsourcedAnalysisContextIndex.class).storeContext(sessionKey, context);

			ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(ClangTidyOutsourcedAnalysisRunner.class,
					sessionKey,
					"Scheduled due to external ClangTidy analysis request session " + sessionKey + ".",
					getIndexLayer());
			// SCHEDULED is written only after the trigger was scheduled successfully.
			statusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.SCHEDULED);
		} catch (Throwable t) {
			// Any failure, including one while storing the context, marks the session ERROR and is
			// rethrown to the caller, so the next identical request passes the status check and
			// retries.
			statusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.ERROR);
			throw t;
		}
	}
}
