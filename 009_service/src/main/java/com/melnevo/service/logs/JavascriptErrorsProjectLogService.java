/*
 * Serves the JavaScript error logs of a single project over REST, implementing the project log
 * service interface. Each endpoint resolves one index through openJavascriptErrorLogIndexes, which
 * pairs the project id with the index chosen for that project. It then passes the wrapper to a
 * LogServiceUtils helper for listing, detail lookup, counting, export or deletion. Deletion is
 * followed by a project audit entry.
 */
package com.melnevo.service.logs;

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

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Class providing access to the JavaScript error logs for a project.
 */
@Path("api/projects/{project}/logs/javascript-errors")
public class JavascriptErrorsProjectLogService extends ApiBase implements
		IProjectLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = "Logging", operationId = "getProjectJavascriptErrorLogs")
	@Override
	public ShortLogResponse<ShortJavaScriptErrorLog> getAllShortLogs(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		// Filter parameters are bound from the request through @BeanParam. The result holds only
		// entries from the one index resolved for this project.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openJavascriptErrorLogIndexes(project));
	}

	@Override
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = "Logging", operationId = "getProjectJavascriptErrorLog")
	public DetailedJavaScriptErrorLog getDetailedLog(PublicProjectId project,
			LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// Unlike the interaction log service, detail lookup is supported here. The identifier is
		// looked up only in this project's resolved index.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(project), logEntryIdentifier);
	}

	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = "Logging", operationId = "getProjectJavascriptErrorLogFrequencies")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project)
			throws StorageException {
		// Counts cover only the single index paired with this project.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(project));
	}

	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = "Logging", operationId = "downloadProjectJavascriptErrorLogs")
	@Override
	public Response downloadLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The export file name is given inline, and maxChars is forwarded unchanged to
		// createLogDownload.
		return LogServiceUtils.createLogDownload("MelnevoJavaScriptErrorLogExport", logFilteringParameters, maxChars,
				openJavascriptErrorLogIndexes(project));
	}

	@Operation(summary = "Delete JS error logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = "Logging", operationId = "deleteProjectJavascriptErrorLogs")
	@Override
	public void deleteLogEntries(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		// Deletes through the project-scoped wrapper, so only entries in the index resolved for
		// this project are affected.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openJavascriptErrorLogIndexes(project));
		// Skipped if the delete throws, so only completed deletions are audited, tagged with the
		// project id.
		AuditLogs.projectLogDeletion("JS error logs", project);
	}

	/**
	 * Builds the one-element wrapper that every endpoint in this class shares; the index is opened
	 * again on each request.
	 */
	private LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			PublicProjectId project) throws StorageException {
		// determineIndexForProject is given getters for both the global and the project JavaScript
		// error index. Its result is keyed by the project id in a single-pair list.
		return new LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>(
				PairList.from(project,
						LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
								LogServiceUtils::getGlobalJavaScriptErrorLogIndex,
								LogServiceUtils::getProjectJavaScriptErrorLogIndex)));
	}

}
