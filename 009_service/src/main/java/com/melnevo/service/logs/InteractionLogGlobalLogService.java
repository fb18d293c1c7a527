/*
 * Serves the global interaction log endpoints by opening every project's interaction log index and
 * passing it to LogServiceUtils for listing, frequency counting, download and deletion. Only one
 * kind of index is involved, so no merging of service and worker indexes is needed. The
 * detailed-entry endpoint is declared by the contract but always answers with a bad-request error.
 * openInteractionLogIndexes is public and static, so it depends only on the IndexLayer it is
 * given.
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
 * The contract's sub-paths (details/{id}, frequencies, download) are resolved below this root.
 */
@Path("api/logs/interaction")
public class InteractionLogGlobalLogService extends ApiBase
		implements IGlobalLogServiceApi<ShortInteractionLog, DetailedWorkerLog> {

	/* package */ static final String INTERACTION_LOG_FILENAME = "MelnevoInteractionLogExport";

	@Override
	@Operation(summary = "Get all interaction logs", description = "Returns a list of all interaction short logs.", tags = {
				"Logging" }, operationId = "getGlobalInteractionLogs")
	public ShortLogResponse<ShortInteractionLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// Filtering and paging are done by LogServiceUtils over the interaction indexes of all
		// projects.
		return LogServiceUtils.getShortLogs(logFilteringParameters, openInteractionLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get interaction detail log", description = "Returns the detailed interaction log entry for the given timestamp.", tags = {
				"Logging" }, operationId = "getGlobalInteractionLog")
	public DetailedWorkerLog getDetailedLog(LogEntryIdentifier logEntryIdentifier)
			throws StorageException {
		// The method always throws, and JAX-RS maps BadRequestException to HTTP 400, so no index
		// is opened.
		throw new BadRequestException("Loading detailed entries is not implemented for interaction logs.");
	}

	@Override
	@Operation(summary = "Get interaction log frequencies", description = "Returns the frequencies of the various interaction log types (i.e. INFO/WARN/ERROR).", tags = {
				"Logging" }, operationId = "getGlobalInteractionLogFrequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// There is a single wrapper of interaction indexes, so the frequencies are returned as
		// computed, without the positional merging used for critical events.
		return LogServiceUtils.obtainFrequencies(openInteractionLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download interaction logs", description = "Returns a file download of all interaction logs.", tags = {
				"Logging" }, operationId = "downloadGlobalInteractionLogs")
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The download uses this class's own file name constant, not the critical-event one.
		return LogServiceUtils.createLogDownload(INTERACTION_LOG_FILENAME, logFilteringParameters, maxChars,
				openInteractionLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete interaction logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = {
				"Logging" }, operationId = "deleteGlobalInteractionLogs")
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters) throws StorageException {
		// The audit entry follows deletion and is skipped if deletion throws a StorageException.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openInteractionLogIndexes(getIndexLayer()));
		AuditLogs.globalLogDeletion("interaction logs");
	}

	public static LogIndexesWrapper<ShortInteractionLog, DetailedWorkerLog> openInteractionLogIndexes(
			IndexLayer indexLayer) throws StorageException {
		// Interaction entries pair ShortInteractionLog with DetailedWorkerLog, which is the
		// detailed type the contract binds for this service.
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> allWorkerLogIndexes =
				LogServiceUtils
						.getAllInteractionLogIndexes(indexLayer);
		return new LogIndexesWrapper<>(allWorkerLogIndexes);
	}
}
