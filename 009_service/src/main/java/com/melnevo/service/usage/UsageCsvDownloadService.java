/*
 * Serves a project's per-method execution counts as a downloadable CSV. The GET endpoint resolves
 * the baseline and end commits from the query options and builds the usage list with the inherited
 * createRelevantUsageInfos. It then hands CsvServiceUtils a callback that writes a header row,
 * sorts that same list in place and writes one row per method.
 */
package com.melnevo.service.usage;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

/**
 * Returns the usage data in a CSV format
 */
@Path("api/projects/{project}/code-usage/csv")
public class UsageCsvDownloadService extends UsageServiceBase {

	/**
	 * Header labels. writeHeader lists them as path, name, region, count, the same order each data
	 * row is written in, so moving one without the other shifts the columns.
	 */
	private static final String CSV_HEADER_EXECUTION_COUNT = "Execution Count";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";

	/** Returns the usage data in a CSV format */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get code usage data as csv", description = "Returns code usage information in a CSV file with the format 'Uniform Path;Method Name;Method Region;Execution Count'.", tags = "Code Usage")
	@Produces("text/csv")
	public Response getUsageDataAsCsv(@BeanParam TimeIntervalBasedServiceQueryOptions queryOptions,
			@Parameter(required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath pathPrefix)
			throws StorageException {
		// Both commits are resolved against the project's storage system, and the base class
		// subtracts the baseline count from the end count.
		CommitDescriptor baselineCommit = queryOptions.resolveBaselineCommit(this::getProjectStorageSystem);
		CommitDescriptor endCommit = queryOptions.resolveEndCommit(this::getProjectStorageSystem);

		// The list is built before the response exists. A StorageException, or the
		// BadRequestException thrown for architecture paths, surfaces here and not inside the CSV
		// callback.
		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);
		// The lambda captures usageInfos, which is effectively final, so the callback writes
		// exactly the list computed above.
		return CsvServiceUtils.createCsvResponse("code-usage",
				csvListWriter -> createUsageCsvWriter(usageInfos, csvListWriter));
	}

	private static void createUsageCsvWriter(List<UsageInfo> usageInfos,
			CsvListWriter csvListWriter) throws IOException {
		// The header must come first, before any data rows.
		csvListWriter.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
				CSV_HEADER_EXECUTION_COUNT);

		// The sort orders rows by uniform path, then by method name, and changes the caller's
		// list. For example, entries for a/X with methods "run" and "init" come out as "init"
		// before "run". List.sort is stable, so equal pairs keep their incoming order.
		usageInfos.sort(Comparator.comparing(MethodInfoBase::getUniformPath)
				.thenComparing(info -> info.getMethodInfo().getMethodName()));

		for (UsageInfo entry : usageInfos) {
			// The region is written as its toString text and the count as the long difference from
			// the base class.
			csvListWriter.write(entry.getUniformPath(), entry.getMethodInfo().getMethodName(),
					entry.getAssociatedRegion().toString(), entry.getExecutionCount());
		}
	}
}
