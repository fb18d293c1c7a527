/*
 * Serves two administrative debug endpoints over the project's external analysis upload index, and
 * both read its stream of per-commit upload records. The trace-path endpoint stores the requested
 * path in an instance field and then asks the base class for the dump text. The overridden dump
 * generator reads that field to mark whether each upload's files include the path, and prints the
 * records ordered by commit time. The other endpoint finds the earliest commit timestamp among
 * uploads made at or after a given upload time.
 */
package com.melnevo.service.external.debug;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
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

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Gets detail information on external analysis data.
 */
@Path("api/projects/{project}/external-analysis/debug/uploads")
public class DebugExternalAnalysisUploadsService extends DebugDumpServiceBase {

	/**
	 * Written by the trace-path endpoint and read by generateDump, so it must be assigned before
	 * the dump text is requested.
	 */
	private String tracePath;

	/** Returns the upload details of the project with respect to the given trace path. */
	@GET
	@Path("{tracePath}")
	@Operation(summary = "Get external analysis data", description = "Returns the detail information of external analysis data for a project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getExternalAnalysisResult(@PathParam("tracePath") String tracePath) throws StorageException {
		this.tracePath = tracePath;
		// The dump text comes from the base class, and generateDump relies on the field assigned
		// just above.
		return getDebugDumpResults();
	}

	/** Returns oldest timestamp for which external analysis data was uploaded since a given timestamp */
	@GET
	@Path("oldest-commit-for-upload-since")
	@Operation(summary = "Get oldest commit timestamp for any upload since given timestamp", description = "Returns the oldest commit timestamp for all uploads since a given timestamp over all partitions.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces(MediaType.APPLICATION_JSON)
	public long getOldestCommitTimestampForUploadsSince(@QueryParam("timestamp") long timestamp)
			throws StorageException {
		// Filters on upload time but takes the minimum of commit time: with uploads at 100 and 200
		// whose commits are at 50 and 30, timestamp 150 keeps only the second and returns 30. The
		// bound is inclusive, and if no upload matches, the current time is returned.
		return loadCommitInfos().filter(commitInfo -> commitInfo.getUploadTimestamp() >= timestamp)
				.map(CommitAssociatedObjectBase::getTimestamp).min(Long::compareTo)
				.orElseGet(System::currentTimeMillis);
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// Each record is reduced to its commit, its partition and a flag for whether its file
		// paths contain tracePath, then printed in ascending commit timestamp order.
		loadCommitInfos()
				.map(commitInfo -> new ReducedCommitInfo(commitInfo.getCommit(), commitInfo.getPartition(),
						commitInfo.getContainedFilePaths().contains(tracePath)))
				.sorted(Comparator.comparingLong(commitInfo -> commitInfo.commit().getTimestamp()))
				.forEach(commitInfo -> dumpInfo(commitInfo, writer));
	}

	/**
	 * Each call opens the project's upload index again and streams its commit records.
	 */
	private IStreamWithException<ExternalAnalysisCommitInfo, StorageException> loadCommitInfos() throws StorageException {
		return openProjectIndex(ExternalAnalysisUploadIndex.class, null).streamCommitInfos();
	}

	/**
	 * Prints one line per record in the form "<commit> [<partition>] added/modified", using the
	 * commit's string form.
	 */
	private static void dumpInfo(ReducedCommitInfo commitInfo, PrintWriter writer) {
		writer.println(
				commitInfo.commit() + " " + '[' + commitInfo.partition() + "] " + commitInfo.change());
	}

	/**
	 * Reduced commit info holding only the data needed for the dump.
	 */
	private record ReducedCommitInfo(CommitDescriptor commit, String partition, boolean contained) {

		/**
		 * A record is labelled deleted whenever its file paths do not contain the trace path.
		 */
		public String change() {
			return contained ? "added/modified" : "deleted";
		}
	}
}
