/*
 * Returns the spec item churn, meaning the changed spec items, for a project over a time range
 * given by the standard time range query options. The end commit is resolved first because its
 * branch determines which spec item branches are searched. The churn is then computed across all
 * of those branches between the start and end timestamps.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.service.base.TimeRangeResourceServiceBase;
import com.melnevo.service.base.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/delta/affected-spec-items")
public class SpecItemChurnService extends TimeRangeResourceServiceBase {

	/**
	 * @throws StorageException
	 *             if problems occur accessing the index.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_8_5_0)
	@Operation(summary = "Gets the spec item churn", description = "Provides a spec item churn (i.e., the list of changed spec items) for a given time range.", tags = {
			"Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Collection<TokenElementChurnWithOriginInfo> getSpecItemChurn(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters) throws StorageException {

		// The end may arrive unresolved, so it is turned into a concrete commit descriptor through
		// the project storage system; this is what supplies a branch name.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(timeRangeParameters.getEnd(),
				this::getProjectStorageSystem);

		// Spec items can come from branches other than the requested one. The candidate set is
		// therefore derived from the end branch, the primary public project ID and the index
		// layer.
		Set<String> possibleSpecItemBranches = SpecItemUtils.getPossibleSpecItemBranches(
				resolvedEndCommit.getBranchName(), serviceInfo.getPrimaryPublicId(), serviceInfo.getIndexLayer());

		// Only the start and end timestamps bound the churn; the branch of the start descriptor
		// plays no part here.
		return FindingsServiceUtils.getSpecItemChurn(possibleSpecItemBranches,
				getProjectStorageSystem(serviceInfo.getPrimaryPublicId()), timeRangeParameters.getStart().getTimestamp(),
				timeRangeParameters.getEnd().getTimestamp());
	}

}
