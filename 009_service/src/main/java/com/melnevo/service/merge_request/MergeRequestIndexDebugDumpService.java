/*
 * Dumps every merge request in the project's merge request index as plain-text CSV. The output is
 * a header line followed by one line per request, with values joined by commas in header order.
 * The path is project-scoped, but access requires the global administrative-services permission
 * rather than a project permission.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides CSV of the data in the merge request database.
 */
@Path("api/projects/{project}/debug/merge-requests")
public class MergeRequestIndexDebugDumpService extends ApiBase {

	/**
	 * The header order must match the order of the append calls below, or columns and values no
	 * longer line up.
	 */
	private static final String CSV_COLUMNS = "id,title,url,status,source_branch,source_head,target_branch";

	@GET
	@Operation(summary = "Prints the contents of the merge request index as CSV.", description = "Prints the contents of the merge request index as CSV (id,title,url,status,source_branch,source_head,target_branch).", tags = {
			"Debugging", "Merge Requests" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces({ MediaType.TEXT_PLAIN })
	public String printMergeRequestIndexContents() throws StorageException {
		MergeRequestIndex mergeRequestIndex = getProjectStorageSystem().openProjectIndex(MergeRequestIndex.class, null);
		StringBuilder builder = new StringBuilder();
		builder.append(CSV_COLUMNS);
		// Each row is prefixed with "\n", so the output has no trailing newline, and an empty
		// index returns only the header.
		for (MergeRequest mergeRequest : mergeRequestIndex.getAllMergeRequests()) {
			builder.append("\n").append(mergeRequest.getId())
					.append(",").append(mergeRequest.getTitle())
					.append(",").append(mergeRequest.getUrl())
					.append(",").append(mergeRequest.status)
					.append(",").append(mergeRequest.getSourceBranch())
					.append(",").append(mergeRequest.sourceHead)
					.append(",").append(mergeRequest.targetBranch);
		}
		// Values are appended as they are, so any comma inside a title or branch name shifts the
		// following columns of that row.
		return builder.toString();
	}
}
