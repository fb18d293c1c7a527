/*
 * Serves the critical-event log endpoints for one project, named by the {project} path segment, by
 * building index wrappers for that project and passing them to LogServiceUtils. For each kind,
 * service and worker, LogServiceUtils.determineIndexForProject picks one index for the project
 * from a global getter and a per-project getter. openEventLogIndexes joins the two results into
 * one wrapper, which every endpoint here uses, including detail lookup and frequencies. The
 * download file name is shared with the global critical-event service.
 */
package com.melnevo.service.logs;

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

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/projects/{project}/logs/critical-events")
public class CriticalEventsProjectLogService extends ApiBase
		implements IProjectLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	@Override
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = {
			"Logging" }, operationId = "getProjectCriticalEventLogs")
	public ShortLogResponse<ShortLogEntryBase> getAllShortLogs(PublicProjectId project,
															   @BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// The combined wrapper holds the project's service and worker critical-event indexes, so
		// both kinds are listed.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openEventLogIndexes(project));
	}

	@Override
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getProjectCriticalEventLog")
	public DetailedServiceLog getDetailedLog(PublicProjectId project, LogEntryIdentifier logEntryIdentifier)
			throws StorageException {
		// Unlike the global service, the detail lookup here goes through the combined service and
		// worker indexes of the project.
		return LogServiceUtils.getDetailedLogEntry(openEventLogIndexes(project), logEntryIdentifier);
	}

	@Override
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getProjectCriticalEventLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project)
			throws StorageException {
		// Frequencies are computed over the combined wrapper in one call, not per kind and then
		// merged by position as the global service does.
		return LogServiceUtils.obtainFrequencies(openEventLogIndexes(project));
	}

	@Override
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = {
			"Logging" }, operationId = "downloadProjectCriticalEventLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// Reuses the package-private file name constant of the global service, so project and
		// global downloads carry the same base name.
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME,
				logFilteringParameters, maxChars, openEventLogIndexes(project));
	}

	@Override
	@Operation(summary = "Delete critical event logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = {
			"Logging" }, operationId = "deleteProjectCriticalEventLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// Deletion is limited to the indexes opened for this project; the audit record below,
		// which names the project, is written only if deletion does not throw.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openEventLogIndexes(project));
		AuditLogs.projectLogDeletion("critical event logs", project);
	}

	private LogIndexesWrapper<ShortCriticalEventServiceLog, DetailedServiceLog> openEventServiceLogIndexes(
			PublicProjectId project) throws StorageException {
		// Both a global-index getter and a per-project getter are handed over, and LogServiceUtils
		// chooses between them for this project. The chosen index is paired with the requested
		// project id, so the wrapper holds a single pair.
		return new LogIndexesWrapper<>(
				PairList.from(project, LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
						LogServiceUtils::getGlobalCriticalEventLogIndex,
						LogServiceUtils::getProjectCriticalEventLogIndex)));
	}

	private LogIndexesWrapper<ShortCriticalEventWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(
			PublicProjectId project) throws StorageException {
		// The same selection is made as for service logs, but with the worker-side critical-event
		// index getters.
		return new LogIndexesWrapper<>(
				PairList.from(project, LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
						LogServiceUtils::getGlobalCriticalEventWorkerLogIndex,
						LogServiceUtils::getProjectCriticalEventWorkerLogIndex)));
	}

	/** Combines the project's critical event service and worker log indexes into one wrapper. */
	@SuppressWarnings("unchecked")
	private <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
	LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			PublicProjectId project) throws StorageException {

		// The double cast through LogIndexesWrapper<?, ?> is needed because Java rejects a direct
		// cast between differently parameterized wrappers; the unchecked narrowing takes the
		// caller's inferred types.
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) (LogIndexesWrapper<?, ?>) openEventServiceLogIndexes(
				project);
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) (LogIndexesWrapper<?, ?>) openEventWorkerLogIndexes(
				project);
		// The result has two pairs with the same project id, service first and then worker.
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes =
				serviceLogIndexes.getAllProjectsAndIndexes();
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());
		return new LogIndexesWrapper<>(allProjectsAndIndexes);
	}
}
