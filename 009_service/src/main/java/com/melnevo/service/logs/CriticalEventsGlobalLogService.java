/*
 * Serves the global critical-event log endpoints by opening critical-event log indexes from the
 * index layer and passing them to LogServiceUtils, which does the listing, detail lookup,
 * frequency counting, download and deletion. Service-side and worker-side critical events live in
 * separate indexes. openEventLogIndexes joins their project/index pairs into one wrapper, so
 * listing, download and deletion cover both kinds. Detail lookup reads only the service indexes,
 * and frequencies are counted per kind and then merged by position. Indexes are reopened on every
 * request, and no state is kept between calls.
 */
package com.melnevo.service.logs;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.log.worker.DetailedWorkerLog;
import com.melnevo.core.log.worker.ShortCriticalEventWorkerLog;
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

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/logs/critical-events")
public class CriticalEventsGlobalLogService extends ApiBase
		implements IGlobalLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	/* package */ static final String CRITICAL_EVENT_LOG_FILENAME = "CriticalEventMelnevoLogExport";

	@Override
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = {
			"Logging" }, operationId = "getGlobalCriticalEventLogs")
	public ShortLogResponse<ShortLogEntryBase> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The combined wrapper is used, so the list holds service and worker entries of every
		// project; filtering is done inside LogServiceUtils.getShortLogs.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openEventLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getGlobalCriticalEventLog")
	public DetailedServiceLog getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// Only the service-side critical-event indexes are searched here, which matches the
		// DetailedServiceLog return type; the worker indexes are not consulted.
		return LogServiceUtils.getDetailedLogEntry(openEventServiceLogIndexes(getIndexLayer()), logEntryIdentifier);
	}

	@Override
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getGlobalCriticalEventLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies()
			throws StorageException {
		// Frequencies are counted separately for service and worker indexes and then merged,
		// instead of being counted once over the combined wrapper.
		List<ProjectLogLevelFrequencies> serviceLogFrequencies = LogServiceUtils
				.obtainFrequencies(openEventServiceLogIndexes(getIndexLayer()));
		List<ProjectLogLevelFrequencies> workerLogFrequencies = LogServiceUtils
				.obtainFrequencies(openEventWorkerLogIndexes(getIndexLayer()));

		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		// Entries are paired by position, so both lists must have the same projects in the same
		// order; the loop runs over the service list's size. For example, service [P1, P2] and
		// worker [P1', P2'] give [merge(P1, P1'), merge(P2, P2')].
		for (int i = 0; i < serviceLogFrequencies.size(); i++) {
			result.add(ProjectLogLevelFrequencies.merge(serviceLogFrequencies.get(i),
					workerLogFrequencies.get(i)));
		}
		return result;
	}

	@Override
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = {
			"Logging" }, operationId = "downloadGlobalCriticalEventLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars) throws StorageException {
		// maxChars is passed through unchanged and arrives as 0 when the query parameter is
		// absent; LogServiceUtils decides what that value means.
		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, logFilteringParameters,
				maxChars, openEventLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete critical event logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = {
			"Logging" }, operationId = "deleteGlobalCriticalEventLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// Deletion covers both service and worker entries that match the filters.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openEventLogIndexes(getIndexLayer()));
		// The audit record is written only after deletion returns; if deleteLogEntries throws a
		// StorageException, no audit entry is written.
		AuditLogs.globalLogDeletion("critical event logs");
	}

	private static LogIndexesWrapper<ShortCriticalEventServiceLog, DetailedServiceLog> openEventServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Wraps the service-side critical-event indexes of all projects as returned by
		// LogServiceUtils.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllCriticalEventLogIndexes(indexLayer));
	}

	private static LogIndexesWrapper<ShortCriticalEventWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// The worker-side indexes have their own short and detailed entry types, so they are
		// fetched separately from the service ones.
		PairList<PublicProjectId, LogIndexBase<ShortCriticalEventWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes =
				LogServiceUtils
						.getAllCriticalWorkerLogIndexes(indexLayer);
		return new LogIndexesWrapper<>(allWorkerLogIndexes);
	}

	/** Combines the critical event service and worker log indexes into one wrapper. */
	@SuppressWarnings("unchecked")
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase,
			DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY,
			DETAILED_LOG_ENTRY> openEventLogIndexes(
			IndexLayer indexLayer) throws StorageException {

		// Java will not cast directly between differently parameterized LogIndexesWrapper types,
		// so the value is first widened to LogIndexesWrapper<?, ?> and then narrowed unchecked to
		// the type parameters the caller infers.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) (LogIndexesWrapper<?, ?>) openEventServiceLogIndexes(
				indexLayer);
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) (LogIndexesWrapper<?, ?>) openEventWorkerLogIndexes(
				indexLayer);
		// Worker pairs are appended after the service pairs, so a project with both kinds of index
		// appears twice, once per kind. The service wrapper is not used after this point.
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes =
				serviceLogIndexes.getAllProjectsAndIndexes();
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());
		return new LogIndexesWrapper<>(allProjectsAndIndexes);
	}
}
