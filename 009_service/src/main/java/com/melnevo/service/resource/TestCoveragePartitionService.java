/*
 * Lists the test-coverage partitions that hold coverage for one file, each with the time of its
 * last upload. The partition names and each partition's coverage for the file are read from the
 * line coverage index at the requested commit, and each partition's last updated commit comes from
 * a separate index. Partitions without coverage for the file are left out; when such a partition
 * does have a last-update entry, a warning is logged. The upload time is taken from the
 * last-update index where present, and otherwise from the timestamp stored with the coverage.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the list of test-coverage partitions for a given path.
 */
@Path("api/projects/{project}/test-coverage-partitions/{uniformPath: .*}")
@SuppressWarnings("unused")
public class TestCoveragePartitionService extends ApiBase {

	/** Retrieves the various test-coverage partitions for a file */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Operation(summary = "Test Coverage Partitions", description = "Returns the line coverage partitions for an element.", tags = {
			"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getTestCoveragePartitions(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970)"
					+ " for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Removes the architecture prefix so that the coverage lookup uses the plain file path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// This single list is passed to both getAllCoverageForFile and getLastUpdatedCommits, so
		// their results line up with partitions by position.
		List<String> partitions = coverageIndex.getPartitions();
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);
		List<TestCoveragePartitionInfo> result = new ArrayList<>();

	ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class,
				historyAccessOption);

		// Pairs each partition name with its last updated commit by position in the two lists.
		Map<String, CommitDescriptor> lastUploadByPartition = CollectionUtils.zipAsMap(partitions,
				partitionLastUpdateIndex.getLastUpdatedCommits(partitions));

		String uniformPathString = uniformPath.toString();

		// Walks partitions and coverageInfos in step; coverageInfo is null where a partition has
		// no data for this path.
		CollectionUtils.forEach(
				partitions,
				coverageInfos,
				(partition, coverageInfo) -> {
					// Missing coverage is logged only for partitions known to the last-update
					// index; other partitions without coverage are skipped silently.
					if (coverageInfo == null && lastUploadByPartition.containsKey(partition)) {
						// partition exists, but has no data for this uniform path
						LogManager.getLogger().warn(
								"Partition '" + partition
										+ "' exists, but does not contain any coverage for the given uniform path: "
										+ uniformPathString);
					} else if (coverageInfo != null) {
						// Example: coverage stored with upload timestamp 1000 and a last updated
						// commit at 2000 reports 2000; without a last-update entry it reports
						// 1000.
						CommitDescriptor lastUpload = lastUploadByPartition.get(partition);
						long lastUploadTimestamp = coverageInfo.getUploadCommitTimestamp();
						if (lastUpload != null) {
							lastUploadTimestamp = lastUpload.getTimestamp();
						}
						TestCoveragePartitionInfo partitionInfo = new TestCoveragePartitionInfo(partition,
								lastUploadTimestamp);
						result.add(partitionInfo);
					}
				});

		// Keeps the order of partitions, and holds only partitions that have coverage for the
		// path.
		return result;
	}

	/** A container class for information about the coverage partitions. */
	public static class TestCoveragePartitionInfo {

		/** The name of the test-coverage partition */
		@JsonProperty("name")
		private final String name;

		/** The timestamp of the last upload */
		@JsonProperty("lastUpload")
		private final long lastUpload;

		/** Creates a new {@link TestCoveragePartitionInfo}. */
		public TestCoveragePartitionInfo(String name, long lastUpload) {
			this.name = name;
			this.lastUpload = lastUpload;
		}
	}

}
