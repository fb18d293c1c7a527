/*
 * Exposes the metric benchmark as a plain list of results for callers with audit-perspective
 * access. It reuses the same computation as the CSV export but does not sort, so results keep
 * request order with real-name projects first.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/audit/metric-benchmark")
public class MetricBenchmarkService extends ApiBase {

	/**
	 * Access needs MAY_ACCESS_AUDIT_PERSPECTIVE, and the computation further drops projects the
	 * caller may not VIEW, so both checks apply.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Operation(summary = "Get benchmark results", description = "Returns (partly anonymized) benchmark results for a specific metric.")
	public List<BenchmarkResult> getMetricBenchmark(
			@Parameter(description = "The metric used for the benchmark.", required = true) @QueryParam("metric-name") String metricName,
			@Parameter(description = "The anonymized project ids considered for the benchmark.") @QueryParam("anonymized-projects") List<PublicProjectId> anonymizedProjectIds,
			@Parameter(description = "The non-anonymized project ids considered for the benchmark.") @QueryParam("projects") List<PublicProjectId> nonAnonymizedProjectIds)
			throws StorageException {
		// A new computation per request binds the caller's project permission lookup.
		MetricBenchmarkComputation computationLogic = new MetricBenchmarkComputation(serviceInfo,
				getPermissions().getProjectPermissionLookup());

		// The computation takes the non-anonymized ids first, even though this method's parameters
		// list the anonymized ones before them.
		return computationLogic.getBenchmarkResults(metricName, nonAnonymizedProjectIds, anonymizedProjectIds);
	}
}
