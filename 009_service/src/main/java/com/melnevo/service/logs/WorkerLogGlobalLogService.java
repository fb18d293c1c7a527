/*
 * Exposes REST endpoints under api/logs/worker that list, fetch, count, download and delete worker
 * log entries over the worker log indexes of all projects. Every endpoint obtains a wrapper from
 * openWorkerLogIndexes and passes it, with the request's filters or entry identifier, to the
 * matching LogServiceUtils method. Unlike the service log endpoints, the wrapper also carries a
 * digest index for each project, looked up from the same project ids as the log indexes. The
 * export file name constant is shared with the per-project worker service.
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

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides endpoints to retrieve worker logs across all projects.
 */
@Path("api/logs/worker")
public class WorkerLogGlobalLogService extends ApiBase implements
		IGlobalLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/**
	 * Package-private so that WorkerLogProjectLogService names its downloads with the same value.
	 */
	static final String WORKER_LOG_FILENAME = "MelnevoWorkerLogExport";

	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = {
			"Logging" }, operationId = "getGlobalWorkerLogs")
	public ShortLogResponse<ShortWorkerLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The wrapper, digest indexes included, is rebuilt for each request rather than kept on
		// the instance.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openWorkerLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getGlobalWorkerLog")
	public DetailedWorkerLog getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// The entry is searched for in the wrapper covering all projects' worker log indexes.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(getIndexLayer()), logEntryIdentifier);
	}

	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getGlobalWorkerLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = {
			"Logging" }, operationId = "downloadGlobalWorkerLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// maxChars reaches createLogDownload unchanged; this method does no trimming of its own.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, logFilteringParameters, maxChars,
				openWorkerLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteGlobalWorkerLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// The audit call comes only after deleteLogEntries returns, so a failed deletion throws
		// before any audit record is written.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openWorkerLogIndexes(getIndexLayer()));
		AuditLogs.globalLogDeletion("worker logs");
	}

	/**
	 * Opens the worker log indexes and their digest indexes of all projects.
	 */
	public static LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Public and static with an explicit IndexLayer, so it can be called without an instance
		// of this service.
		PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllWorkerLogIndexes(indexLayer);
		// Must run after the log indexes are fetched, because the project ids taken from the first
		// element of each pair select which digest indexes to load; projects absent from that list
		// get no digest entry.
		Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes = LogServiceUtils.getDigestIndexesForProjects(
				indexLayer, allWorkerLogIndexes.extractFirstList());
		// The two-argument constructor pairs each project's log index with its digest index, keyed
		// by the same project id.
		return new LogIndexesWrapper<>(allWorkerLogIndexes, digestIndexes);
	}
}
