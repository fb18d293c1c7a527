/*
 * Serves a GET endpoint that lists, for one code element, the coverage partitions with test
 * information recorded on exactly that path, each with the timestamp of its newest commit. The
 * request path loses any architecture prefix, the optional "t" value picks the history view, and
 * the method-last-tested index is opened at that view. All of the index's partitions are queried
 * in one call and the results are folded per partition into a single newest commit.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The ".*" pattern lets the uniform path span several slash-separated segments.
 */
@Path("api/projects/{project}/test-gap-partitions/{uniformPath: .*}")
public class TestGapPartitionService extends ApiBase {

	@GET
	@Operation(
			summary = "Test Gap Partitions",
			description = "Returns the test gap partitions for an element. This will include partitions that only received coverage " +
					"through TGA coverage merges as well.",
			tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getTestGapPartitionsForPath(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970)" +
					" for which the data should be provided. This can optionally be prefixed by the name of the branch," +
					" followed by a colon.")
			UnresolvedCommitDescriptor commit
	)
			throws StorageException {

		// The index is queried with the path after any architecture prefix is removed.
		String uniformPathString = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath.toString());
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class, historyAccessOption);

		List<String> partitions = methodLastTestedIndex.getPartitions();

		// One entry per partition; HashMap makes the order of the returned list unspecified.
		Map<String, CommitDescriptor> partitionToLastUpdate = new HashMap<>();
		// Each partition keeps the greater of its commits, so partition A seen at commits 5 and 9
		// maps to 9; partitions without info on this path never appear.
		methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(partitions, uniformPathString)
				.forEach(testInfo -> partitionToLastUpdate.merge(testInfo.getPartition(), testInfo.getCommit(),
						(existing, candidate) -> ComparableUtils.max(existing, candidate)));

		// An empty list results when no test info matches the path.
		return partitionToLastUpdate.entrySet().stream()
				.map(entry -> new TestCoveragePartitionInfo(entry.getKey(), entry.getValue().getTimestamp()))
				.toList();
	}
}
