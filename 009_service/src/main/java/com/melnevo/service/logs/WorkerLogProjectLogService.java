/*
 * Serves the five worker log operations for a single project under
 * api/projects/{project}/logs/worker. On each request the private openWorkerLogIndexes resolves
 * one worker log index for the project and keys it by the project id. It then looks up the digest
 * index for that same project and wraps both. The wrapper is passed to the matching
 * LogServiceUtils method. Downloads reuse WorkerLogGlobalLogService's file name constant, and
 * deletions write a project-specific audit record after the entries are removed.
 */
package com.melnevo.service.logs;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.DetailedWorkerLog;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides endpoints to retrieve worker logs for a single project.
 */
@Path("api/projects/{project}/logs/worker")
public class WorkerLogProjectLogService extends ApiBase implements
		IProjectLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = {
			"Logging" }, operationId = "getProjectWorkerLogs")
	public ShortLogResponse<ShortWorkerLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		// The wrapper is built from the project path parameter on every call, so no index is
		// reused between requests.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openWorkerLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getProjectWorkerLog")
	public DetailedWorkerLog getDetailedLog(PublicProjectId project, LogEntryIdentifier id) throws StorageException {
		// Lookup is limited to the one-pair wrapper for this project rather than all projects.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(project), id);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getProjectWorkerLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// Returns a list of the same type as the global endpoint, although the wrapper holds a
		// single project.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = {
			"Logging" }, operationId = "downloadProjectWorkerLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// Shares the file name constant with the global worker service, so both exports are named
		// alike.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, logFilteringParameters,
				maxChars, openWorkerLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteProjectWorkerLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// Deletion must succeed before the audit call is reached; a StorageException skips the
		// audit record.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openWorkerLogIndexes(project));
		AuditLogs.projectLogDeletion("worker logs", project);
	}

	private LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(PublicProjectId project)
			throws StorageException {
		// Read once so that the log index and the digest index lookup below both use the same
		// index layer.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		// The choice between the global and per-project worker index getters is left to
		// determineIndexForProject; the index it returns is keyed by the requested project.
		PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> workerLogIndexes = PairList.from(
				project, LogServiceUtils.determineIndexForProject(project, indexLayer,
						LogServiceUtils::getGlobalWorkerLogIndex, LogServiceUtils::getProjectWorkerLogIndex));
		// The project ids come from the pair list just built, so the digest lookup covers exactly
		// the one requested project.
		Map<PublicProjectId, WorkerLogDigestIndexBase> workerLogDigestIndexes = LogServiceUtils
				.getDigestIndexesForProjects(indexLayer, workerLogIndexes.extractFirstList());
		// As in the global worker service, the digest map accompanies the log index in the
		// wrapper.
		return new LogIndexesWrapper<>(workerLogIndexes, workerLogDigestIndexes);
	}
}
