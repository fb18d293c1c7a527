/*
 * Builds a semicolon-separated CSV of per-job performance details and serves it as a file
 * download. createCsvContent walks every index returned by the inherited openPerformanceIndexes
 * and writes one row per detail entry. Each row holds fixed columns from the entry and its main
 * worker, then a variable run of section name and time pairs.
 */
package com.melnevo.service.system.performance;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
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
import org.solmerio.lib.commons.filesystem.ByteUnit;

/** Provides the detailed performance data of each job as CSV. */
@Path("api/debug/performance/trigger/details.csv")
public class PerformanceDetailsDownloadService extends PerformanceDataDownloadServiceBase {

	/**
	 * Needs the administrative global permission. The whole text is built before the response is
	 * created, so a StorageException while reading the indexes ends the request before any body
	 * exists.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get detailed trigger performance metrics", description = "Allows downloading the detailed trigger performance data as CSV. The feature toggle -Dcom.melnevo.log_performance_details=true must be enabled.", tags = "Debugging")
	public Response getTriggerPerformanceDetails() throws StorageException {
		Object entity = createCsvContent();
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-trigger-details.csv");
	}

	/** Returns the details data in CSV format. */
	private String createCsvContent() throws StorageException {
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();
		// The header names one section pair, yet a row carries as many pairs as its entry has
		// sections, so rows may be shorter or longer than the header.
		builder.append(
				"Project;State;Trigger;Worker;Start (timestamp);Duration (sec);Storage Calls;Storage Time (sec);Memory (MB);");
		builder.append("Section Name; Section Time (sec);\n");

		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceDetailEntry detail : performanceIndexes.getSecond(i).getAllDetails()) {
				// The project column is taken from the entry itself, not from the id its index is
				// paired with.
				builder.append(detail.getProjectId()).append(";");
				builder.append(detail.getState()).append(";");
				builder.append(detail.getTrigger()).append(";");
				builder.append(detail.getMainWorkerPerformance().workerId()).append(";");
				// Start is written as epoch milliseconds, while toSeconds truncates the duration
				// to whole seconds, so 1.9 s becomes 1.
				builder.append(detail.getMainWorkerPerformance().startTime().toEpochMilli()).append(";");
				builder.append(detail.getMainWorkerPerformance().duration().toSeconds()).append(";");
				builder.append(detail.getStorageCalls()).append(";");
				// Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5.
				builder.append((detail.getStorageTimeMillis() / 1000.0)).append(";");
				builder.append(ByteUnit.BYTES.toMebiBytes(detail.getMainWorkerPerformance().maxMemoryBytes())).append(";");
				// Pairs follow the map's iteration order, and each time is converted the same way,
				// e.g. 250 ms to 0.25.
				for (Map.Entry<String, Long> entry : detail.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(";");
					builder.append((entry.getValue() / 1000.0)).append(";");
				}
				builder.append("\n");
			}
		}

		return builder.toString();
	}

}
