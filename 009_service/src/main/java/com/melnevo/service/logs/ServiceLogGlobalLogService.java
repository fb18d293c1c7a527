/*
 * Exposes REST endpoints under api/logs/service that list, fetch, count, download and delete
 * service log entries over the service log indexes of all projects. Each endpoint calls
 * openServiceLogIndexes with the index layer from ApiBase. It then hands the resulting wrapper,
 * together with the caller's filters or entry identifier, to the matching LogServiceUtils method.
 * No state is held between requests apart from the export file name constant, which the
 * per-project service also reads.
 */
package com.melnevo.service.logs;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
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

/**
 * Provides endpoints to retrieve service logs across all projects.
 */
@Path("api/logs/service")
public class ServiceLogGlobalLogService extends ApiBase implements
		IGlobalLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/**
	 * Package-private so that ServiceLogProjectLogService names its downloads with the same value;
	 * changing it changes both exports.
	 */
	static final String SERVICE_LOG_FILENAME = "MelnevoServiceLogExport";

	@Override
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = {
			"Logging" }, operationId = "getGlobalServiceLogs")
	public ShortLogResponse<ShortServiceLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// A new wrapper is built on every call, so each request works with the indexes as
		// LogServiceUtils returns them at that moment.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openServiceLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = {
			"Logging" }, operationId = "getGlobalServiceLog")
	public DetailedServiceLog getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(getIndexLayer()), logEntryIdentifier);
	}

	@Override
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" }, operationId = "getGlobalServiceLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = {
			"Logging" }, operationId = "downloadGlobalServiceLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// maxChars is passed through unchanged; any limit it places on the download is applied
		// inside createLogDownload.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, logFilteringParameters, maxChars,
				openServiceLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete service logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" }, operationId = "deleteGlobalServiceLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// Deletion runs before the audit record is written, so a StorageException thrown here
		// leaves no deletion audit entry.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openServiceLogIndexes(getIndexLayer()));
		AuditLogs.globalLogDeletion("service logs");
	}

	/**
	 * Opens the service log indexes of all projects.
	 */
	public static LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Static and taking the IndexLayer explicitly, so code without an instance of this service
		// can open the same index set; each pair keeps a project id next to that project's service
		// log index.
		PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> allServiceLogIndexes = LogServiceUtils
				.getAllServiceLogIndexes(indexLayer);
		// The single-argument constructor is used, so unlike the worker variant no digest indexes
		// are attached.
		return new LogIndexesWrapper<>(allServiceLogIndexes);
	}
}
