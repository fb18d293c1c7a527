/*
 * Public REST endpoint that returns the findings added and deleted in one commit. It resolves the
 * "t" parameter to a commit and looks up that commit's churn list in the churn-list index. It then
 * refreshes the death commits of the churn's findings from the tracked-findings index and caps
 * each category by the "max" parameter. A commit without an index entry yields an empty churn list
 * for that commit.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Provides the list of findings added and deleted in a commit. */
@Path("api/projects/{project}/finding-churn/list")
public class FindingChurnListService extends ApiBase {

	@GET
	@Operation(summary = "Get finding churn list", description = "Provides the findings churn (i.e. the list of added and deleted findings) for a given commit.", tags = { "Findings" })

	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_4)
	public FindingChurnList getFindingChurnList(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true) @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@BeanParam FindingChurnTruncationParameter truncationParameter) throws StorageException {
		FindingChurnListIndex index = openProjectIndex(FindingChurnListIndex.class, null);

		// "t" may carry a branch name and a colon before the millisecond timestamp, and resolve
		// turns it into a concrete commit.
		CommitDescriptor commit = resolve(unresolvedCommitDescriptor);
		// Null means no churn is stored for this commit.
		FindingChurnList churns = index.getEntry(commit);

		if (churns != null) {
			// Death commits are read at the head of the commit's branch, not at the requested
			// commit.
			HistoryAccessOption accessHead = HistoryAccessOption.readHead(commit.getBranchName());
			TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, accessHead);
			// Covers the findings of every category before any are cut away.
			findingsIndex.updateDeathCommits(churns.getAllFindings().values());
			// Truncation comes last. A negative max (the default is -1) leaves the list whole, and
			// 0 keeps only the metadata.
			truncationParameter.truncate(churns);

			return churns;
		}

		// Return an empty FindingsChurn if there is no entry in the index.
		return new FindingChurnList(commit);
	}
}
