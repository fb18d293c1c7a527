/*
 * Returns the recorded system performance metrics for a window that ends now. The handler turns
 * the requested seconds into an absolute start in epoch milliseconds and rejects, with a 400,
 * windows reaching back to or before the epoch. It then opens the global PerformanceMetricsIndex
 * through the inherited openGlobalIndex and returns that index's trend from the start.
 */
package com.melnevo.service.system.performance;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsEntry;
import com.melnevo.core.runtime.api.performance.PerformanceMetricsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** A web service delivering a trend of system performance metrics. */
@Path("api/performance-metrics-trend")
public class PerformanceMetricsTrendService extends ApiBase {

	/** Returns a trend of all performance metrics for the requested number of seconds in the past. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system performance metrics", description = "Provides a trend of performance metrics of previous days.", tags = "System", responses = @ApiResponse(responseCode = "400", description = "max-seconds value is greater than the current epoch seconds."))
	public List<PerformanceMetricsEntry> getPerformanceMetricsTrend(
			@Parameter(description = "The count of seconds of trend data to include.", required = true) @QueryParam("max-seconds") int maxSeconds)
			throws StorageException {
		// The long literal makes the multiplication run in long arithmetic. For example, 3,000,000
		// seconds gives 3,000,000,000 ms instead of overflowing int.
		long startTime = System.currentTimeMillis() - (maxSeconds * 1000L);
		// A start of zero or less means the window is longer than the time since the epoch, which
		// is what passing milliseconds instead of seconds tends to produce.
		if (startTime <= 0) {
			throw new BadRequestException("Requested too many seconds! Did you accidentally provide milliseconds?");
		}
		PerformanceMetricsIndex performanceMetricsIndex = openGlobalIndex(PerformanceMetricsIndex.class);

		return performanceMetricsIndex.getMetricsTrend(startTime);
	}

}
