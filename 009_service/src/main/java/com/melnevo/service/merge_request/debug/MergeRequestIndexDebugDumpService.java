/*
 * Admin-only GET endpoint that dumps a project's MergeRequestIndex as CSV text. It opens the
 * index, writes a fixed seven-column header, then adds one row per merge request. Fields are
 * appended in the header's order, taken from getters or public fields.
 */
package com.melnevo.service.merge_request.debug;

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
 * Debug dump service for inspecting MergeRequestIndex contents as CSV.
 */
@Path("api/projects/{project}/merge-requests/debug")
public class MergeRequestIndexDebugDumpService extends ApiBase {

	/** The columns to use in the CSV dump. */
	private static final String CSV_COLUMNS =
			"id,title,url,status,source_branch,source_head," + "target_branch";

	/** Returns the contents of an {@link MergeRequestIndex} in text format. */
	@GET
	@Operation(summary = "Prints the contents of the merge request index as CSV.", description = "Prints the " +
			"contents of the merge request index as CSV (id,title,url,status,source_branch,source_head," +
			"target_branch).", tags = {"Debugging", "Merge Requests"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String printMergeRequestIndexContents() throws StorageException {
		// The index is opened straight from the project storage system, because this class extends
		// ApiBase rather than the debug dump base.
		MergeRequestIndex mergeRequestIndex =
				getProjectStorageSystem().openProjectIndex(MergeRequestIndex.class, null);

		StringBuilder builder = new StringBuilder();
		// The header has no trailing newline. Each row adds its own leading "\n", so an empty
		// index returns just the header line.
		builder.append(CSV_COLUMNS);

		for (MergeRequest mergeRequest : mergeRequestIndex.getAllMergeRequests()) {
			builder.append("\n").append(mergeRequest.getId()).append(",").append(mergeRequest.getTitle()).append(",")
					.append(mergeRequest.getUrl()).append(",").append(mergeRequest.status).append(",")
					.append(mergeRequest.getSourceBranch()).append(",").append(mergeRequest.sourceHead).append(",")
					.append(mergeRequest.targetBranch);
		}

		return builder.toString();
	}
}
