/*
 * Serves a plain-text dump of a project's active pre-commit requests over GET, for callers holding
 * the administrative-services global permission. It reads every commit from the project's
 * `ActivePreCommitRequestsIndex` and groups the commits by branch name. For each commit it prints
 * the descriptor, then either a missing-request marker or the request's revision hints and its
 * counts of modified and deleted paths.
 */
package com.melnevo.service.precommit.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.precommit.ActivePreCommitRequestsIndex;
import com.melnevo.index.precommit.PreCommitRequest;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * For debugging purposes to expose details of what is in the {@link ActivePreCommitRequestsIndex}
 */
@Path("api/projects/{project}/pre-commit/debug/requests")
public class ActivePreCommitRequestsIndexDebugService extends ApiBase {

	@GET
	@Operation(description = "Dumps the currently active pre-commit requests.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContents() throws StorageException {
		ActivePreCommitRequestsIndex activeRequestsIndex = openProjectIndex(ActivePreCommitRequestsIndex.class, null);
		// Commits are grouped into a default `groupingBy` map, so branches come out in no
		// guaranteed order. Within each branch, the `TreeSet` orders commits by the natural
		// ordering of `CommitDescriptor`.
		Map<String, SortedSet<CommitDescriptor>> commitsByBranch = activeRequestsIndex.getPreCommitCommits().stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName, Collectors.toCollection(TreeSet::new)));

		StringBuilder indexContents = new StringBuilder();
		for (Map.Entry<String, SortedSet<CommitDescriptor>> commitsForBranch : commitsByBranch.entrySet()) {
			SortedSet<CommitDescriptor> commits = commitsForBranch.getValue();
			for (CommitDescriptor commit : commits) {
				// A blank line separates entries and is written before every entry except the
				// first. An empty index therefore yields an empty string.
				if (!indexContents.isEmpty()) {
					indexContents.append("\n");
				}
				indexContents.append("commit: ").append(commit).append("\n");
				// A commit can be listed without a stored request. That case is reported in the
				// output and the commit's other details are skipped, instead of failing the whole
				// dump.
				PreCommitRequest request = activeRequestsIndex.getRequest(commit).orElse(null);
				if (request == null) {
					indexContents.append(" REQUEST MISSING\n");
					continue;
				}
				indexContents.append("hints: ").append(String.join(", ", request.revisionHints())).append("\n");
				indexContents.append("files modified/deleted: ").append(request.getModifiedPaths().size()).append("/")
						.append(request.getDeletedPaths().size()).append("\n");
			}
		}
		return indexContents.toString();
	}

}
