/*
 * Serves a REST endpoint that lists, for one code path at an optional commit, the coverage
 * partitions holding line coverage for that path and when each was last uploaded. Both project
 * indexes are opened with the same history option. Coverage per partition and last update commits
 * per partition are then walked in step with the partition list to build the result. Partitions
 * without coverage for the path are left out of the result, and a warning is logged when such a
 * partition still has a recorded last update.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;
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

/** Provides information about the line coverage partitions for an element. */
@Path("api/projects/{project}" + "/test-coverage-partitions/{uniformPath: .*}")
public class LineCoveragePartitionService extends ApiBase {

	/**
	 * Returns at most one entry per partition, only for partitions that have coverage for the
	 * path, so the list can be empty.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Operation(summary = "Line Coverage Partitions", description = "Returns the line coverage partitions for an" +
			" element.", tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getLineCoveragePartitionsForPath(
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the " +
					"time (in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.")
			UnresolvedCommitDescriptor commit) throws StorageException {
		// The same history option goes to both indexes, so coverage and last update data describe
		// the same point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		List<String> partitions = coverageIndex.getPartitions();
		// The coverage entries are paired with partitions by position below, and a null entry
		// means that partition has no coverage for this path.
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);

		List<TestCoveragePartitionInfo> result = new ArrayList<>();

		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex =
				openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// Partition names are paired by position with the commits returned for them.
		Map<String, CommitDescriptor> lastUploadByPartition =
				CollectionUtils.zipAsMap(partitions, partitionLastUpdateIndex.getLastUpdatedCommits(partitions));

		// Converted once, outside the lambda, for the log message.
		String uniformPathString = uniformPath.toString();
		CollectionUtils.forEach(partitions, coverageInfos, (partition, coverageInfo) -> {
			// A partition with no coverage and no recorded last update is skipped silently.
			if (coverageInfo == null && lastUploadByPartition.containsKey(partition)) {
				LogManager.getLogger()
						.warn("Partition '{}' exists, but does not contain any coverage for the given uniform path: {}",
								partition, uniformPathString);
			} else if (coverageInfo != null) {
				CommitDescriptor lastUpload = lastUploadByPartition.get(partition);
				// For example, coverage uploaded at 1000 in a partition whose last update commit
				// is at 2000 reports 2000.
				long lastUploadTimestamp = coverageInfo.getUploadCommitTimestamp();
				if (lastUpload != null) {
					// prefer the partition's last update commit over the coverage's own upload timestamp
					lastUploadTimestamp = lastUpload.getTimestamp();
				}
				TestCoveragePartitionInfo partitionInfo = new TestCoveragePartitionInfo(partition, lastUploadTimestamp);
				result.add(partitionInfo);
			}
		});

		// Entries follow the order returned by getPartitions.
		return result;
	}

}
