/*
 * Serves two debug endpoints over the commit infos of the external analysis result index. One
 * prints, in commit-timestamp order, each commit whose file delta added, changed or deleted a
 * given path; it routes through DebugDumpServiceBase by storing the path in a field that
 * generateDump then reads. The other returns the oldest commit timestamp among uploads made at or
 * after a given upload time. Both load the infos afresh through loadCommitInfos.
 */
package com.melnevo.service.debug;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/debug/external-analysis-results")
public class DebugExternalAnalysisResultsService extends DebugDumpServiceBase {

	/**
	 * Set by getExternalAnalysisResult; generateDump reads it only after that assignment.
	 */
	private String tracePath;

	@GET
	@Path("{tracePath}")
	@Operation(summary = "Get external analysis data", description = "Returns the detail information of external analysis data for a project.", tags = {
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getExternalAnalysisResult(@PathParam("tracePath") String tracePath) throws StorageException {
		// Must come before getDebugDumpResults, since generateDump filters by this field.
		this.tracePath = tracePath;
		return getDebugDumpResults();
	}

	@GET
	@Path("oldest-commit-for-upload-since")
	@Operation(summary = "Get oldest commit timestamp for any upload since given timestamp", description = "Returns the oldest commit timestamp for all uploads since a given timestamp over all partitions.", tags = {
			"Debugging"
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces(MediaType.APPLICATION_JSON)
	public long getOldestCommitTimestampForUploadsSince(@QueryParam("timestamp") long timestamp)
			throws StorageException {
		List<ExternalAnalysisCommitInfo> commitInfos = loadCommitInfos();

		// Filters by upload time but minimizes commit time. Example: uploads at 500 and 700 with
		// commit timestamps 300 and 200, queried with timestamp=600, keep only the second and
		// return 200. If no upload qualifies, the current time is returned.
		return commitInfos.stream().filter(commitInfo -> commitInfo.getUploadTimestamp() >= timestamp)
				.map(CommitAssociatedObjectBase::getTimestamp).min(Long::compareTo)
				.orElseGet(System::currentTimeMillis);
	}

	@Override
	protected void generateDump(PrintWriter printWriter) throws StorageException {
		List<ExternalAnalysisCommitInfo> commitInfos = loadCommitInfos();
		// Sorted in place, ascending by commit timestamp, so the output reads oldest first.
		commitInfos.sort(Comparator.comparingLong(CommitAssociatedObjectBase::getTimestamp));

		for (ExternalAnalysisCommitInfo commitInfo : commitInfos) {
			// A path found among the added-or-changed keys is reported as added/modified even if
			// it is also listed as deleted; a commit whose delta has the path in neither list
			// prints nothing.
			if (commitInfo.getFileDelta().getAddedOrChangedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "added/modified", printWriter);
			} else if (commitInfo.getFileDelta().getDeletedKeysAsStrings().contains(tracePath)) {
				dumpInfo(commitInfo, "deleted", printWriter);
			}
		}
	}

	private List<ExternalAnalysisCommitInfo> loadCommitInfos() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		return ExternalAnalysisResultIndex.loadCommitInfos(
				projectStorageSystem.openBranchingLayer(ExternalAnalysisResultIndex.class));
	}

	private static void dumpInfo(ExternalAnalysisCommitInfo commitInfo, String change, PrintWriter printWriter) {
		// Each match becomes one line "<commit> [<partition>] <change>".
		printWriter.println(commitInfo.getCommit() + " [" + commitInfo.getPartition() + "] " + change);
	}
}
