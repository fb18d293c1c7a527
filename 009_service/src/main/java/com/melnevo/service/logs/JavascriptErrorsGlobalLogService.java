/*
 * Serves JavaScript error logs for the whole installation, not scoped to one project, over REST.
 * Each endpoint opens all JavaScript error indexes from the index layer through
 * openJavascriptErrorLogIndexes and wraps them. It then delegates listing, single-entry lookup,
 * counting, export or deletion to LogServiceUtils. The opener is public and static and takes the
 * index layer as an argument, so it can be used without an instance of this service. Deletion
 * records a global audit entry once removal has finished.
 */
package com.melnevo.service.logs;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.js.DetailedJavaScriptErrorLog;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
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

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Class providing access to the Javascript error logs.
 */
@Path("api/logs/javascript-errors")
public class JavascriptErrorsGlobalLogService extends ApiBase implements
		IGlobalLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** Default filename for the log export. */
	static final String JAVASCRIPT_ERRORS_LOG_FILENAME = "MelnevoJavaScriptErrorLogExport";

	/**
	 * Filters across every JavaScript error index at once, because the wrapper holds all of them
	 * rather than one project's.
	 */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = "Logging", operationId = "getGlobalJavascriptErrorLogs")
	@Override
	public ShortLogResponse<ShortJavaScriptErrorLog> getAllShortLogs(
			LogFilteringParameters logFilteringParameters) throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = "Logging", operationId = "getGlobalJavascriptErrorLog")
	@Override
	public DetailedJavaScriptErrorLog getDetailedLog(LogEntryIdentifier id) throws StorageException {
		// The identifier is resolved against the combined wrapper, so the caller does not need to
		// know which index holds the entry.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(getIndexLayer()), id);
	}

	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = "Logging", operationId = "getGlobalJavascriptErrorLogFrequencies")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Frequencies are computed over all wrapped indexes together.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = "Logging", operationId = "downloadGlobalJavascriptErrorLogs")
	@Override
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters,
			int maxChars) throws StorageException {
		// Uses the shared filename constant so every export from this endpoint gets the same file
		// name; maxChars is forwarded unchanged.
		return LogServiceUtils.createLogDownload(JAVASCRIPT_ERRORS_LOG_FILENAME,
				logFilteringParameters, maxChars, openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	@Operation(summary = "Delete JS error logs", description = "Deletes all log entries that match the applied filters.", tags = "Logging", operationId = "deleteGlobalJavascriptErrorLogs")
	@Override
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openJavascriptErrorLogIndexes(getIndexLayer()));
		// Runs only after deleteLogEntries returns without throwing, so a failed delete is not
		// audited.
		AuditLogs.globalLogDeletion("JS error logs");
	}

	/**
	 * Opens the indexes anew on each call; callers get a fresh wrapper each time and must supply
	 * the index layer.
	 */
	public static LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Whatever getAllJavaScriptErrorLogIndexes returns is wrapped as is, so that set of
		// indexes decides which entries every endpoint sees.
		return new LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>(
				LogServiceUtils.getAllJavaScriptErrorLogIndexes(indexLayer));
	}

}
