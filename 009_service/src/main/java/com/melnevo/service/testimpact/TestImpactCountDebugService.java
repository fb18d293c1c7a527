/*
 * Builds a CSV of impacted-test counts over time between a baseline commit and an end commit. The
 * range is cut into buckets of the given length. For each bucket, the endpoint opens
 * ImpactedTestsIndex as it stood at the bucket's end on the end commit's branch, then counts the
 * tests whose code-change reason lies after the bucket's start. Each bucket becomes one row of
 * start, end and count, and the rows are returned as a file download.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Test impact count service.
 */
@Path("api/projects/{project}/debug/impacted-tests/count")
public class TestImpactCountDebugService extends ApiBase {

	private static final String DESCRIPTION = "Returns the number of impacted tests for the given time-range. "
			+ "The test are grouped into buckets of the given interval size.";

	/** Separator for CSV. */
	private static final char CSV_SEPARATOR_CHAR = ';';

	/**
	 * Provides an endpoint for statistics of impacted tests
	 *
	 * @param timeIntervalOptions
	 * 		options for the uniform timeframe requests. The range reaches from the baseline commit to the end commit.
	 * @param interval
	 * 		the interval in which impacted tests should be retrieved. Timestamps are listed in first column of the
	 * 		table.
	 * @return the test impact stats as CSV
	 * @throws StorageException
	 * 		if reading the history fails
	 */
	@Operation(summary = "Get impacted tests statistics", description = DESCRIPTION, tags = { "Test Intelligence" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	@GET
	public Response getImpactedTestsStatistics(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalOptions,
			@QueryParam("interval") @Parameter(description = "The interval in which impacted " + "tests should be retrieved (in milliseconds)", required = true) int interval)
			throws StorageException {
		// A zero or negative step would keep the loop below from ever reaching the end, so such
		// values are rejected; the interval is an int, which caps a bucket at about 24.8 days in
		// milliseconds.
		if (interval <= 0) {
			throw new BadRequestException("The interval must be positive.");
		}

		CommitDescriptor baseline = resolve(timeIntervalOptions.getBaselineCommit());
		CommitDescriptor end = resolve(timeIntervalOptions.getEndCommit());
		StringBuilder result = new StringBuilder();
		// The columns are separated by semicolons and each row ends with a bare newline.
		result.append("Start Timestamp").append(CSV_SEPARATOR_CHAR);
		result.append("End Timestamp").append(CSV_SEPARATOR_CHAR);
		result.append("Number of impacted tests").append("\n");

		// Example: baseline 1000, end 3500 and interval 1000 give the buckets 1000–2000, 2000–3000
		// and 3000–3500; when the end is not after the baseline, only the header is returned.
		for (long intervalStartTimestamp = baseline
				.getTimestamp(); intervalStartTimestamp < end.getTimestamp(); intervalStartTimestamp += interval) {
			// The last bucket is cut at the end commit's timestamp, so it can be shorter than the
			// interval.
			long intervalEndTimestamp = Math.min(intervalStartTimestamp + interval, end.getTimestamp());
			// History is always read on the end commit's branch; the baseline commit adds only its
			// timestamp.
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(end.getBranchName(),
					intervalEndTimestamp);
			ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);

			// The lambda below needs an effectively final copy of the loop variable.
			long finalIntervalStartTimestamp = intervalStartTimestamp;
			// A test counts in a bucket only if its code-change reason is after the bucket's
			// start, judged in the index state at the bucket's end.
			long numberOfImpactedTests = impactedTestsIndex.getAllImpactedTests().values().stream()
					.filter(impactedTest -> impactedTest.isCodeChangeReasonAfter(finalIntervalStartTimestamp)).count();

			result.append(intervalStartTimestamp).append(CSV_SEPARATOR_CHAR);
			result.append(intervalEndTimestamp).append(CSV_SEPARATOR_CHAR);
			result.append(numberOfImpactedTests).append("\n");
		}

		// The file name carries the baseline timestamp, the end timestamp and the interval, so
		// downloads for different ranges get different names.
		String fileName = "impacted_tests" + "_" + baseline.getTimestamp() + "_" + end.getTimestamp() + "_" + interval
				+ ".csv";
		return ResponseUtils.getFileDownloadResponse(result.toString(), MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

}
