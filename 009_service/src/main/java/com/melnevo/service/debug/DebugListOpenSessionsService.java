/*
 * Returns a CSV listing of the project's open external-analysis upload sessions.
 * getAllOpenSessions passes createCsvFromSessions to CsvServiceUtils, which supplies the
 * CsvListWriter and returns the written text as the response. The callback writes a fixed header
 * first, then looks up each known session id and writes one row for each session whose info is
 * present and reports itself open. Sessions without info and closed sessions produce no row.
 */
package com.melnevo.service.debug;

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

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.supercsv.io.CsvListWriter;

/**
 * Debugging service for generating the information about open sessions
 */
@Path("api/projects/{project}/debug/open-sessions.csv")
public class DebugListOpenSessionsService extends ApiBase {

	@GET
	@Operation(summary = "Returns a list with information about all open sessions.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ "text/csv" })
	public String getAllOpenSessions() throws StorageException {
		// The method reference lets CsvServiceUtils own the writer's setup and conversion to a
		// string.
		return CsvServiceUtils.createCsvString(this::createCsvFromSessions);
	}

	private void createCsvFromSessions(CsvListWriter writer) throws StorageException, IOException {
		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		Collection<String> sessionIds = sessionIndex.getAllSessionIds();
		writer.writeHeader(
				new String[] { "Session ID", "Creator", "Upload Time", "Partition", "Max report size", "Commit",
						"Message" });
		for (String sessionId : sessionIds) {
			// getSessionInfo returns an Optional, so ids without stored info are skipped and the
			// row count can be smaller than the number of ids.
			sessionIndex.getSessionInfo(sessionId)
					.ifPresent(sessionInfo -> writeSessionInfoInCsv(sessionInfo, writer, sessionId));
		}
	}

	private static void writeSessionInfoInCsv(ExternalAnalysisSessionInfo sessionInfo, CsvListWriter writer,
			String sessionId) {
		// Closed sessions are filtered here, so the CSV holds only open ones even though all ids
		// are iterated.
		if (sessionInfo.isOpen()) {
			try {
				// Values must stay in the same order as the seven header names. The millisecond
				// upload timestamp is wrapped in a Date so it is written in readable form.
				writer.write(sessionId, sessionInfo.getUsername(), new Date(sessionInfo.getUploadTimestamp()),
						sessionInfo.getPartition(), sessionInfo.getMaxReportSize(), sessionInfo.getCommit(),
						sessionInfo.getMessage());
			} catch (IOException e) {
				// The checked IOException has to be handled here because this runs inside the
				// ifPresent lambda; a failed row is only logged, and later sessions are still
				// written.
				LogManager.getLogger().warn(e.getMessage());
			}
		}
	}

}
