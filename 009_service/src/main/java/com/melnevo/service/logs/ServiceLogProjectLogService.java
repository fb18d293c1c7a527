/*
 * Serves the same five service log operations as the global endpoints, but under
 * api/projects/{project}/logs/service and limited to one project. Each endpoint calls the private
 * openServiceLogIndexes, which asks LogServiceUtils.determineIndexForProject for one index and
 * wraps it as a single project-to-index pair. That wrapper then goes to the LogServiceUtils method
 * for listing, detail lookup, frequencies, download or deletion. Downloads reuse the file name
 * constant of ServiceLogGlobalLogService, and deletions are audited with the project id.
 */
package com.melnevo.service.logs;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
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

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides endpoints to retrieve service logs for a single project.
 */
@Path("api/projects/{project}/logs/service")
public class ServiceLogProjectLogService extends ApiBase implements
		IProjectLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = {
			"Logging" }, operationId = "getProjectServiceLogs")
	public ShortLogResponse<ShortServiceLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		// The index is resolved anew on each request from the project path parameter.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openServiceLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getProjectServiceLog")
	public DetailedServiceLog getDetailedLog(PublicProjectId project, LogEntryIdentifier logEntryIdentifier)
			throws StorageException {
		// The identifier is resolved against the one-pair wrapper for this project, not the
		// all-projects set used by the global endpoint.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(project), logEntryIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getProjectServiceLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// The result keeps the list type of the global endpoint, even though the wrapper holds
		// only a single pair.
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = {
			"Logging" }, operationId = "downloadProjectServiceLogs")
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// Uses the global service's constant, so per-project and global downloads carry the same
		// file name.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME,
				logFilteringParameters, maxChars, openServiceLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Override
	@Operation(summary = "Delete service logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteProjectServiceLogs")
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// Deletion precedes the audit call; if it throws StorageException the audit record, which
		// names the project, is never written.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openServiceLogIndexes(project));
		AuditLogs.projectLogDeletion("service logs", project);
	}

	/**
	 * Passes both the global and the per-project index getters as method references and leaves the
	 * choice between them to determineIndexForProject. Whichever index comes back is keyed by the
	 * requested project id. The index layer is read from serviceInfo here rather than through the
	 * getIndexLayer call the global service uses.
	 */
	private LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(PublicProjectId project)
			throws StorageException {
		return new LogIndexesWrapper<>(PairList.from(project,
				LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
						LogServiceUtils::getGlobalServiceLogIndex, LogServiceUtils::getProjectServiceLogIndex)));
	}
}
