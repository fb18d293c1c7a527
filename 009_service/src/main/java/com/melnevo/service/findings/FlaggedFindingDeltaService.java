/*
 * Turns the flagged-finding delta into full findings. It first fetches the flag records for the
 * interval from FlaggedFindingsService. It then loads the findings with those ids at the target
 * commit. In a merge preview, any ids not found there are looked up on the source commit's branch.
 * Each loaded finding is paired with its flag record through a map keyed by finding id.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This REST service provides delta analysis for flagged findings in a project. It identifies flagged findings within a
 * specified commit interval.
 *
 * @see FlaggedFindingsService
 */
@Path("api/projects/{project}/findings/delta/flagged")
public class FlaggedFindingDeltaService extends DeltaAnalysisServiceBase {

	/**
	 * Lets this resource obtain FlaggedFindingsService as a container-managed resource instance
	 * instead of constructing it directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Gets the delta of flagged findings between two commits. Flagged findings that occur on the target commit but not
	 * in the source commit are considered delta.
	 * <p>
	 * If {@code merge-base-cache-key} is provided the service will act in the context of merge previews where then
	 * "from" and "to" denote the source and target branch of the merge.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get flagged findings", description = "Returns all flagged findings for a given project.", tags = "Findings")
	public List<ExtendedTrackedFinding> getFlaggedFindingsDelta(
			@Parameter(description = "Key of a precomputed (using the \"merge-requests/parent-info\" endpoint) " +
					"merge-base info. Should be provided in case the finding delta is requested for a (possible) " +
					"merge request. ") @QueryParam(value = "merge-base-cache-key") String mergeBaseKey,
			@Parameter(description = "Commit denoting the start of the flagged finding interval, or the source commit in case of a (possible) merge. Must be present when \"merge-base-cache-key\" is provided.") @QueryParam("from") UnresolvedCommitDescriptor from,
			@Parameter(description = "Commit denoting the end of the flagged finding interval, or the target commit in case of a (possible) merge.", required = true) @QueryParam(value = "to") UnresolvedCommitDescriptor to,
			@Parameter(description = "If this is true, only spec item findings are to be shown.") @QueryParam(value = "only-spec-item-findings") @DefaultValue("false") boolean onlySpecItemFindings)
			throws StorageException {
		// Keys the flag records by finding id. The map is used both to choose which findings to
		// load and to attach each record to its finding at the end. Collectors.toMap throws
		// IllegalStateException if two records share an id.
		Map<String, FindingBlacklistInfo> findingBlacklistInfos =
				resourceContext.getResource(FlaggedFindingsService.class).getFlaggedFindings(mergeBaseKey, from, to,
						onlySpecItemFindings).stream().collect(
						Collectors.toMap(FindingBlacklistInfo::getFindingId, Function.identity()));
		// Copied into a list because the retriever takes a list of ids.
		List<String> flaggedFindingIds = new ArrayList<>(findingBlacklistInfos.keySet());

		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(), getProjectStorageSystem(),
						getIndexLayer());
		CommitDescriptor resolvedFrom = resolve(from);
		CommitDescriptor resolvedTo = resolve(to);

		IFindingsRetriever findingsRetriever =
				IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
						resolvedTo.getBranchName(), calculationInfo);
		// Loads the flagged findings as they exist at the target commit. Null entries from the
		// retriever are dropped, so only ids that resolve there remain.
		List<TrackedFinding> flaggedFindings =
				CollectionUtils.filter(findingsRetriever.getFindings(flaggedFindingIds, resolvedTo), Objects::nonNull);
		// In a merge preview a flagged finding may exist only on the source branch. A second
		// retriever for that branch supplies the rest.
		if (mergeBaseKey != null) {
			findingsRetriever =
					IFindingsRetriever.getFindingsRetriever(onlySpecItemFindings, false,
							resolvedFrom.getBranchName(), calculationInfo);
			// These are the ids that are still unresolved. For example, if ids {A, B, C} are
			// flagged and only A was found at the target, then B and C are looked up at the source
			// commit.
			Set<String> remainingFindingIds =
					CollectionUtils.differenceSet(flaggedFindingIds,
							CollectionUtils.map(flaggedFindings, TrackedFinding::getId));
			flaggedFindings.addAll(
					CollectionUtils.filter(findingsRetriever.getFindings(new ArrayList<>(remainingFindingIds), resolvedFrom),
							Objects::nonNull));
		}

		// Each tracked finding is combined with its flag record from the id-keyed map.
		return ExtendedTrackedFindingUtils.fromTrackedFindings(flaggedFindings, calculationInfo,
				findingBlacklistInfos);
	}
}
