/*
 * Renders the project's issue history index as plain text, one line per key listing that key's
 * timestamps no later than the time resolved from the required t parameter. The index lookup is
 * copied into a TreeMap, so lines come out sorted by key, and keys with no qualifying timestamp
 * are left out.
 */
package com.melnevo.service.issues.debug;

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

/**
 * Endpoint for dumping the content of an {@link IssueHistoryIndex} up to the given commit (for debugging purposes
 * only).
 */

@Path("api/projects/{project}/issues/debug/dump-issue-history-index")
public class DebugDumpIssueHistoryIndexService extends ApiBase {

	@GET
	@Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String dumpIssueHistoryIndex(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Cutoff for the filter below; a timestamp equal to it is still included.
		long timestampOrNow = determineHistoryOption(commit).getTimestampOrNow();

		StringBuilder outputBuilder = new StringBuilder();

		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// The TreeMap orders keys as strings, so 'A-10' sorts before 'A-2'.
		SortedMap<String, List<Long>> allIssueHistoryEntries = new TreeMap<>(
				issueHistoryIndex.getLookup());
		for (Map.Entry<String, List<Long>> issueHistoryById : allIssueHistoryEntries.entrySet()) {
			// Example: timestamps [100, 200, 300] with cutoff 200 become "100" and "200", giving
			// the line 'key => 100; 200'.
			List<String> includedTimestamps = issueHistoryById.getValue().stream()
					.filter(timestamp -> timestamp <= timestampOrNow).map(String::valueOf).toList();
			// A key whose timestamps all lie after the cutoff produces no line at all.
			if (includedTimestamps.isEmpty()) {
				continue;
			}
			outputBuilder.append(issueHistoryById.getKey()).append(" => ")
					.append(String.join("; ", includedTimestamps)).append("\n");
		}

		// An empty string means no key had a timestamp at or before the cutoff.
		return outputBuilder.toString();
	}
}
