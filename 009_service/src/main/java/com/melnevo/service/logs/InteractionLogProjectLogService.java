/*
 * Serves a project's interaction logs over REST, implementing the project log service interface.
 * Every endpoint first calls openInteractionLogIndex, which wraps one log index keyed by the
 * project. It then hands that wrapper and the request's filter parameters to a LogServiceUtils
 * helper to list, count, export or delete entries. Detailed entries are refused for this log type.
 * Deletion writes an audit entry after the delete call returns.
 */
package com.melnevo.service.logs;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.interaction.ShortInteractionLog;
import com.melnevo.core.log.worker.DetailedWorkerLog;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ProjectLogLevelFrequencies;
import com.melnevo.service.framework.logging.ShortLogResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Class providing access to the interaction logs for a project.
 */
@Path("api/projects/{project}/logs/interaction")
public class InteractionLogProjectLogService extends ApiBase implements IProjectLogServiceApi<ShortInteractionLog, DetailedWorkerLog> {

	@Operation(summary = "Get all interaction logs", description = "Returns a list of all interaction short logs.", tags = "Logging", operationId = "getProjectInteractionLogs")
	@Override
	public ShortLogResponse<ShortInteractionLog> getAllShortLogs(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters, openInteractionLogIndex(project));
	}

	@Override
	@Operation(summary = "Get interaction detail log", description = "Returns the detailed interaction log entry for the given timestamp.", tags = "Logging", operationId = "getProjectInteractionLog")
	public DetailedWorkerLog getDetailedLog(PublicProjectId project, LogEntryIdentifier logEntryIdentifier)
			throws StorageException {
		// Always rejects the request without opening any index. JAX-RS maps BadRequestException to
		// an HTTP 400 response, so clients get a client error rather than an empty entry.
		throw new BadRequestException("Loading detailed entries is not implemented for interaction logs.");
	}
	
	@Operation(summary = "Get interaction log frequencies", description = "Returns the frequencies of the various interaction log types (i.e. INFO/WARN/ERROR).", tags = "Logging", operationId = "getProjectInteractionLogFrequencies")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project)
			throws StorageException {
		// Counts come from the same single-project wrapper the listing uses, so they cover the
		// same entries before any filtering.
		return LogServiceUtils.obtainFrequencies(openInteractionLogIndex(project));
	}

	@Operation(summary = "Download interaction logs", description = "Returns a file download of all interaction logs.", tags = "Logging", operationId = "downloadProjectInteractionLogs")
	@Override
	public Response downloadLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The export name and maxChars are passed through unchanged; createLogDownload decides how
		// maxChars limits the file.
		return LogServiceUtils.createLogDownload("MelnevoInteractionLogExport", logFilteringParameters, maxChars,
				openInteractionLogIndex(project));
	}

	@Operation(summary = "Delete interaction logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = "Logging", operationId = "deleteProjectInteractionLogs")
	@Override
	public void deleteLogEntries(PublicProjectId project,
			LogFilteringParameters logFilteringParameters) throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openInteractionLogIndex(project));
		// Reached only if deleteLogEntries returned normally, so a StorageException during the
		// delete leaves no audit entry.
		AuditLogs.projectLogDeletion("interaction logs", project);
	}

	/**
	 * Builds the one-element index wrapper that every endpoint in this class shares.
	 */
	private LogIndexesWrapper<ShortInteractionLog, DetailedWorkerLog> openInteractionLogIndex(
			PublicProjectId project) throws StorageException {
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		// determineIndexForProject receives getters for both the global and the project
		// interaction index. Its result is paired with the project id so the wrapper knows which
		// project the index belongs to.
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> workerLogIndexes = PairList
				.from(project,
						LogServiceUtils.determineIndexForProject(project, indexLayer,
								LogServiceUtils::getGlobalInteractionLogIndex,
								LogServiceUtils::getProjectInteractionLogIndex));
		return new LogIndexesWrapper<>(workerLogIndexes);
	}
}
