/*
 * Prints each issue id in the issue history index with its recorded timestamps that are not later
 * than the requested commit. Output is one line per id as "id => t1; t2", with ids sorted and ids
 * that have no such timestamps left out.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/debug/dump-issue-history-index")
public class DebugDumpIssueHistoryIndexService extends ApiBase {

	/** Dump the Issue History Index for a given commit. */
	@GET
	@Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String dumpIssueHistoryIndex(@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The commit only sets the cut-off; when it resolves to no fixed timestamp, the current
		// time is used, so all entries up to now are shown.
		long timestampOrNow = determineHistoryOption(commit).getTimestampOrNow();
		StringBuilder outputBuilder = new StringBuilder();

		// Opened without a history option, so the whole lookup is read and then narrowed below by
		// timestamp.
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// Copying into a TreeMap sorts the output by id in natural String order.
		SortedMap<String, List<Long>> allIssueHistoryEntries = new TreeMap<>(issueHistoryIndex.getLookup());

		for (Map.Entry<String, List<Long>> issueHistoryById : allIssueHistoryEntries.entrySet()) {
			// Timestamps keep their stored order, and one equal to the cut-off is included.
			List<String> includedTimestamps = issueHistoryById.getValue().stream().filter(timestamp -> timestamp <= timestampOrNow).map(String::valueOf).toList();
			if (includedTimestamps.isEmpty()) {
				continue;
			}

			outputBuilder.append(issueHistoryById.getKey()).append(" => ").append(String.join("; ", includedTimestamps)).append("\n");
		}

		return outputBuilder.toString();
	}
}
