/*
 * Shows the project's external analysis import sessions to administrators in two forms: a CSV with
 * one row per open session, and a plain list of open session IDs. Both forms open the session
 * index through openSessionIndex. The CSV path walks every known session ID, looks each one up,
 * drops absent and closed sessions and writes the rest under a fixed seven-column header. The list
 * path filters the full collection of session infos directly.
 */
package com.melnevo.service.external.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.supercsv.io.CsvListWriter;

/**
 * Lists all open sessions of a project.
 */
@Path("api/projects/{project}/external-analysis/debug/")
public class DebugListOpenSessionsService extends ApiBase {

	/**
	 * Returns details on open sessions. Lists to which partition the files are uploaded, on which commit they
	 * operate, the upload time and the maximum size allowed for upload in that session.
	 */
	@GET
	@Path("open-sessions.csv")
	@Operation(summary = "Returns a list with information about all open sessions.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/csv")
	public String getAllOpenSessions() throws StorageException {
		// Hands createCsvFromSessions to CsvServiceUtils, which supplies the writer and produces
		// the returned CSV text.
		return CsvServiceUtils.createCsvString(this::createCsvFromSessions);
	}

	/**
	 * Returns current open sessions of a project.
	 */
	@GET
	@Path("open-sessions")
	@Operation(summary = "Returns a list with all IDs of open sessions.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAllOpenSessionInfos() throws StorageException {
		// Uses only the second element of each pair, the session info, drops closed sessions and
		// takes each ID from the info itself.
		return openSessionIndex().getAllSessionInfos().stream().map(ImmutablePair::getSecond)
				.filter(ExternalAnalysisSessionInfo::isOpen).map(ExternalAnalysisSessionInfo::getSessionId).toList();
	}

	private void createCsvFromSessions(CsvListWriter writer) throws StorageException, IOException {
		ExternalAnalysisImportSessionIndex sessionIndex = openSessionIndex();
		Collection<String> sessionIds = sessionIndex.getAllSessionIds();

		// The header order must match the argument order in writeSessionInfoInCsv, because rows
		// are written by position.
		writer.writeHeader("Session ID", "Creator", "Upload Time", "Partition", "Max report size", "Commit", "Message");
		for (String sessionId : sessionIds) {
			// IDs without stored info are skipped, as are closed sessions inside
			// writeSessionInfoInCsv, so the CSV may hold only the header.
			sessionIndex.getSessionInfo(sessionId)
					.ifPresent(sessionInfo -> writeSessionInfoInCsv(sessionInfo, writer, sessionId));
		}
	}

	private ExternalAnalysisImportSessionIndex openSessionIndex() throws StorageException {
		return openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	/**
	 * The row's ID comes from the caller's loop, not from the session info.
	 */
	private static void writeSessionInfoInCsv(ExternalAnalysisSessionInfo sessionInfo, CsvListWriter writer,
											  String sessionId) {
		if (!sessionInfo.isOpen()) {
			return;
		}
		// A failed row write is logged as a warning and not rethrown, so later sessions are still
		// written and the response lacks only that row.
		try {
			// The upload time is turned from epoch milliseconds into a Date for the Upload Time
			// column.
			writer.write(sessionId, sessionInfo.getUsername(), new Date(sessionInfo.getUploadTimestamp()),
					sessionInfo.getPartition(), sessionInfo.getMaxReportSize(), sessionInfo.getCommit(),
					sessionInfo.getMessage());
		} catch (IOException exception) {
			LogManager.getLogger().warn(exception.getMessage());
		}
	}
}
