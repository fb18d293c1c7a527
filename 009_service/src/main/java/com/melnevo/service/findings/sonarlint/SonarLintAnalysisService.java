package com.melnevo.service.findings.sonarlint;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.independent_analysis.ESonarLintIndependentAnalysisStatus;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintFileInfo;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintFindingTransport;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisContext;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisContextIndex;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisFindingsCache;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisRequestParameters;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisRunner;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Provides external SonarLint analysis sessions: scheduling an analysis, querying the status of a session and reading
 * the findings of a session.
 */
@Path("api/analysis/sonarlint")
public class SonarLintAnalysisService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * Schedules a new analysis and returns a session key to query the status.
	 *
	 * @return the session key.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Request a SonarLint analysis", description = "Opens and schedules a new SonarLint analysis session, returning the session key.", tags = "External Analysis")
	public String requestAnalysisAndOpenSession(
			@Nullable @QueryParam("projectId") IProjectId projectId,
			@Nullable @QueryParam("commitDescriptor") UnresolvedCommitDescriptor commit,
			@Nullable @QueryParam("returnAddress") String returnAddress,
			@RequestBody(required = true) SonarLintIndependentAnalysisRequestParameters parameters
	) throws StorageException, IOException, ServiceCallException {
		LOGGER.debug("Received request for SonarLint analysis on {} file(s).", () -> parameters.fileInfos().size());

		if (projectId == null || commit == null || returnAddress == null) {
			if (!(projectId == null && commit == null && returnAddress == null)) {
				// only if some, but not all of the values are given, throw an error. If none are given, the analysis
				// is not bound to a commit.
				throw new ServiceCallException(String.format(
						"If one of project ID, commit or return address is provided, all of them are required. Provided project ID '%s', commit '%s' and return address '%s'.",
						projectId, commit, returnAddress
				));
			}
		}

		var sessionKey = generateSessionKey(projectId, commit, parameters);

		scheduleAnalysisTrigger(
				projectId,
				commit,
				returnAddress,
				parameters,
				sessionKey);

		return sessionKey;
	}

	/**
	 * Returns the status of the given session.
	 */
	@GET
	@Path("status")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Get the status of a SonarLint Analysis session", description = "Gets the status of the given session. May return the 'unknown' status, if no session was found for the given key.", tags = "External Analysis")
	public ESonarLintIndependentAnalysisStatus getAnalysisStatus(@QueryParam("sessionKey") String sessionKey)
			throws StorageException {
		ESonarLintIndependentAnalysisStatus status = getIndexLayer().openGlobalIndex(
				SonarLintIndependentAnalysisStatusIndex.class).getStatus(sessionKey);
		LOGGER.debug("Received request to read status of session '{}'; current status is {}.", sessionKey,
				status.name());
		return status;
	}

	/**
	 * Reads the SonarLint analysis results for the given session.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Get SonarLint analysis results", description = "Gets the SonarLint analysis results. Results may be incomplete if the session is not in the completed status.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session found with the given key.")
	})
	public ListMap<String, SonarLintFindingTransport> getAnalysisResultsByPath(
			@QueryParam("sessionKey") String sessionKey
	) throws StorageException {
		LOGGER.debug("Received request to read SonarLint findings for session '{}'.", sessionKey);
		IndexLayer indexLayer = getIndexLayer();
		SonarLintIndependentAnalysisContext context = indexLayer.openGlobalIndex(
						SonarLintIndependentAnalysisContextIndex.class)
				.getContext(sessionKey).orElseThrow(
						() -> new NotFoundException("No session found with key '" + sessionKey + "'.")
				);

		ListMap<String, SonarLintFinding> cacheContent = indexLayer.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class)
				.readCache(CollectionUtils.map(context.fileInfos(), SonarLintFileInfo::hash));

		ListMap<String, SonarLintFindingTransport> transportContent = new ListMap<>();
		for (Map.Entry<String, List<SonarLintFinding>> cacheEntry : cacheContent.entrySet()) {
			transportContent.addAll(cacheEntry.getKey(),
					CollectionUtils.map(cacheEntry.getValue(), SonarLintFindingTransport::fromFinding));
		}

		return transportContent;
	}

	/**
	 * Generates a session key from the project, commit and request parameters, or from a random value if no project
	 * or commit is given.
	 *
	 * @param commit May be {@code null}, if the analysis is made independent of a commit.
	 */
	private String generateSessionKey(@Nullable IProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit,
			SonarLintIndependentAnalysisRequestParameters parameters) {
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();

		if (projectId != null && commit != null) {
			XXHashUtils.updateHash(hash, projectId.toString());
			XXHashUtils.updateHash(hash, commit.getBranchName());
			XXHashUtils.updateHash(hash, ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		} else {
			XXHashUtils.updateHash(hash, UUID.randomUUID().toString());
		}

		// Avoid simultaneous analyses of the same parameters whilst allowing the analysis to be re-triggered for new
		// commits.
		XXHashUtils.updateHash(hash, String.valueOf(parameters.hashCode()));

		return String.valueOf(hash.getValue());
	}

	/**
	 * Schedules an analysis for the given session. The analysis will only be triggered if no session with the same
	 * key exists yet.
	 *
	 * @param returnAddress Return address stored in the analysis context. May be {@code null}.
	 */
	private void scheduleAnalysisTrigger(@Nullable IProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit,
			@Nullable String returnAddress,
			SonarLintIndependentAnalysisRequestParameters parameters,
			String sessionKey
	) throws StorageException {
		SonarLintIndependentAnalysisStatusIndex statusIndex = openGlobalIndex(
				SonarLintIndependentAnalysisStatusIndex.class);

		if (statusIndex.getStatus(sessionKey) != ESonarLintIndependentAnalysisStatus.UNKNOWN) {
			// There is an existing session for this key, so no need to trigger a new one.
			return;
		}

		try {
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.SCHEDULED);

			SonarLintIndependentAnalysisContext context = new SonarLintIndependentAnalysisContext(
					returnAddress,
					projectId,
					commit,
					parameters.selectedChecks(),
					parameters.selectedOptions(),
					parameters.checkOptionValues(),
					parameters.javaSourceLevel(),
					parameters.fileInfos()
			);
			openGlobalIndex(SonarLintIndependentAnalysisContextIndex.class).storeContext(sessionKey, context);

			ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(
					SonarLintIndependentAnalysisRunner.class,
					sessionKey,
					"Scheduled due to external SonarLint analysis request.",
					getIndexLayer()
			);
		} catch (Throwable t) {
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.UNKNOWN);
			throw t;
		}
	}
}
