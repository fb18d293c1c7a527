/*
 * Runs the requested health checks, or all checks when none are named, and returns a plain-text
 * report. The report starts with a summary line giving the worst status and its ordinal as return
 * code. It then has one line per check with the check's readable name, its status and its message.
 * No login is required.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.system_info.EHealthCheckStatus;
import com.melnevo.index.system_info.ESystemHealthCheck;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Exposes general system health checks of this Melnevo instance. */
@Path("api/health-check")
public class SystemHealthCheckService extends ApiBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
	@RequiresNoLogin(description = "No login required to perform monitoring.")
	@Operation(summary = "Get system health status", description = "Retrieves a log of system health status information.", tags = "Monitoring", responses = {
			@ApiResponse(responseCode = "400", description = "Unknown system health check(s) requested.") })
	public String getHealthStatus(@Parameter(description = "List of system health checks to perform") @QueryParam("check") List<String> checkParameters,
			@Parameter(description = "Determines if only critical health check entries should be returned") @QueryParam("critical-only") boolean criticalOnly) throws StorageException {
		StringBuilder resultBuilder = new StringBuilder();

		// Unknown check names make this throw BadRequestException, which the API documents as
		// status 400.
		List<ESystemHealthCheck> checks = SystemHealthUtils.determineChecksOrMetrics(checkParameters,
				ESystemHealthCheck.class);

		EHealthCheckStatus worst = EHealthCheckStatus.OK;

		for (ESystemHealthCheck check : checks) {
			Pair<EHealthCheckStatus, String> result = check.performCheck(serviceInfo.getIndexLayer());
			EHealthCheckStatus status = result.getFirst();
			// Checks below CRITICAL are skipped before the worst status is updated. So with
			// critical-only, the summary shows either OK or a status at least as severe as
			// CRITICAL.
			if (criticalOnly && status.ordinal() < EHealthCheckStatus.CRITICAL.ordinal()) {
				continue;
			}
			resultBuilder.append(check.getReadableName()).append(" ").append(status.getReadableName()).append(": ")
					.append(result.getSecond()).append("\n");
			if (status.ordinal() > worst.ordinal()) {
				worst = status;
			}
		}

		// The summary is built after the loop, since the worst status is known only then, and it
		// is put in front of the per-check lines. The return code is the ordinal, so it depends on
		// the declaration order of EHealthCheckStatus.
		String summary = "Status summary: " + worst + " (RC: " + worst.ordinal() + ")\n";
		return summary + resultBuilder.toString();
	}
}
