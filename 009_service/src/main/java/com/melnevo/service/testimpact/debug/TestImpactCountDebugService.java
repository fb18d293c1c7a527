/*
 * Reports, as a CSV file download, how many impacted tests a project has over a time range split
 * into fixed-size buckets. The baseline and end commits from the options bean are resolved, and
 * one row is written for each bucket from the baseline timestamp up to the end timestamp. For each
 * bucket the impacted-tests index is opened at the bucket's end time on the end commit's branch,
 * and its tests are counted when their code change reason lies after the bucket start.
 */
package com.melnevo.service.testimpact.debug;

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

/** Debug endpoint counting impacted tests over time. */
@Path("api/projects/{project}/impacted-tests/debug/count")
public class TestImpactCountDebugService extends ApiBase {

	private static final String DESCRIPTION = "Returns the number of impacted tests for the given time-range. " +
			"The test are grouped into buckets of the given interval size.";

	private static final char CSV_SEPARATOR_CHAR = ';';

	/**
	 * Returns the number of impacted tests for the given time-range, grouped into
	 * intervals of the given size.
	 */
	@Operation(summary = "Get impacted tests statistics", description = DESCRIPTION, tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces(MoreMediaTypes.TEXT_CSV)
	@GET
	public Response getImpactedTestsStatistics(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalOptions,
			@QueryParam("interval")
			@Parameter(description = "The interval in which impacted tests should be retrieved (in milliseconds)",
					required = true)
			int interval) throws StorageException {
		// A zero or negative step would keep the loop from advancing, so it is rejected as a bad
		// request.
		if (interval <= 0) {
			throw new BadRequestException("The interval must be a positive number of milliseconds.");
		}
		CommitDescriptor baseline = resolve(timeIntervalOptions.getBaselineCommit());
		CommitDescriptor end = resolve(timeIntervalOptions.getEndCommit());

		StringBuilder csvBuilder = new StringBuilder();
		csvBuilder.append("Start Timestamp").append(CSV_SEPARATOR_CHAR);
		csvBuilder.append("End Timestamp").append(CSV_SEPARATOR_CHAR);
		csvBuilder.append("Number of impacted tests").append("\n");

		// Example: baseline 1000, end 3500 and interval 1000 give buckets 1000 to 2000, 2000 to
		// 3000 and 3000 to 3500; if the baseline is not before the end, only the header is
		// written.
		for (long intervalStartTimestamp = baseline.getTimestamp(); intervalStartTimestamp < end.getTimestamp(); intervalStartTimestamp += interval) {

			// Clips the last bucket to the end timestamp.
			long intervalEndTimestamp = Math.min(intervalStartTimestamp + interval, end.getTimestamp());

			// Each bucket reads the index as of its own end time, always on the end commit's
			// branch.
			HistoryAccessOption historyAccessOption = HistoryAccessOption
					.readTimestamp(end.getBranchName(), intervalEndTimestamp);
			ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);

			// The lambda needs an effectively final copy of the loop variable.
			long finalIntervalStartTimestamp = intervalStartTimestamp;
			long numberOfImpactedTests = impactedTestsIndex.getAllImpactedTests().values().stream()
					.filter(impactedTest -> impactedTest.isCodeChangeReasonAfter(finalIntervalStartTimestamp))
					.count();

			csvBuilder.append(intervalStartTimestamp).append(CSV_SEPARATOR_CHAR);
			csvBuilder.append(intervalEndTimestamp).append(CSV_SEPARATOR_CHAR);
			csvBuilder.append(numberOfImpactedTests).append("\n");
		}

		String fileName = "impacted_tests_" + baseline.getTimestamp() + "_" + end.getTimestamp() + "_" + interval +
				".csv";

		return ResponseUtils.getFileDownloadResponse(csvBuilder.toString(), MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

}
