/*
 * Serves the list of changed token elements for one uniform path between two commits, each with
 * its origin info, to callers holding the project's VIEW permission. The request's time-range
 * parameters are turned into a start and end commit by the base class. The lookup itself is
 * delegated to AffectedFileDeltaCalculator, which reads the project's storage system.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.AffectedFileDeltaCalculator;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/delta/affected-files")
public class TokenElementChurnService extends TimeRangeResourceServiceBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_10)
	@Operation(summary = "Get token element churn", description = "Provides a token element churn " +
			"(i.e., the list of changed elements) for a given uniform path and time range.",
			   tags = "Delta", responses = {
			@ApiResponse(responseCode = "400",
						 description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400",
						 description = "Provided end timestamp is smaller than start timestamp.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnWithOriginInfo> getDeltaAffectedFiles(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters)
			throws StorageException {
		// Start and end are both taken from this one TimeRange, so the two bounds always come from
		// the same parsed request parameters.
		TimeRange timeRange = createTimeRange(timeRangeParameters);

		CommitDescriptor start = timeRange.start();
		CommitDescriptor end = timeRange.end();
		UniformPath uniformPath = timeRangeParameters.getUniformPath();

		// The origin is fixed to REPOSITORY_COMMIT, so this endpoint offers no way to ask for
		// churn from any other EChangeEntryOrigin value.
		return AffectedFileDeltaCalculator.calculateTokenElementChurnWithOriginInfo(uniformPath, start, end,
				EChangeEntryOrigin.REPOSITORY_COMMIT, getProjectStorageSystem());
	}
}
