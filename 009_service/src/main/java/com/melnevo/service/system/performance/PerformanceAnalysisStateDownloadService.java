/*
 * Exports a semicolon-separated CSV of the recorded state-change timestamp for each analysis
 * state, read from each project's performance index. It covers the maintenance project and every
 * project not being deleted or reanalyzed, as chosen by the base class, with one row for each
 * recorded state.
 */
package com.melnevo.service.system.performance;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Generation and download of the performance analysis state change timings CSV for all projects and the job maintenance project. */
@Path("api/debug/performance/state-changes.csv")
public class PerformanceAnalysisStateDownloadService extends PerformanceDataDownloadServiceBase {

	/** Downloads the CSV for the analysis state changes. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get timings of analysis state changes", description = "Allows downloading timing of analysis state changes as CSV.", tags = "Debugging")
	public Response getAnalysisStateChangeTiming() throws StorageException {
		String entity = createCsvContent();
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-state-changes.csv");
	}

	/**
	 * Creates the actual CSV content.
	 */
	private String createCsvContent() throws StorageException {
		// The pair list is walked by index so that each project's ID (first) stays aligned with
		// its index (second).
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();

		StringBuilder builder = new StringBuilder();
		builder.append("Project;State;Timestamp;Readable Time\n");

		for (int i = 0; i < performanceIndexes.size(); i++) {
			// Only states with a recorded timestamp are in the map, so different projects can
			// contribute different numbers of rows.
			for (Map.Entry<EAnalysisState, Long> entry : performanceIndexes.getSecond(i).getStateChangeTimestamps()
					.entrySet()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(entry.getKey()).append(SEPARATOR);
				// The raw timestamp is written next to a formatted one: the raw value stays
				// machine-readable and sortable, and the next column is meant for people.
				builder.append(entry.getValue()).append(SEPARATOR);
				// Every field, including the last one, is followed by a separator, so each data
				// row ends in ';' before the newline, unlike the header.
				builder.append(DateTimeUtils.getUiFormattedDateString(entry.getValue())).append(SEPARATOR);
				builder.append("\n");
			}
		}
		return builder.toString();
	}

}
