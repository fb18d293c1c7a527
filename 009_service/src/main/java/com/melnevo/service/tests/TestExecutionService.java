/*
 * Serves read-only REST lookups about a project's test executions. Each method resolves the
 * optional t commit with determineHistoryOption and opens the project index it needs at that point
 * in history. Single-execution and execution-unit lookups read TestExecutionIndex by partition and
 * uniform path. Implementation and partition lookups go through TestLinksIndex, keyed by the
 * string form of the test path. The partition listings read partition names from
 * TestExecutionIndex, and the details variant joins them with
 * ExternalResultsPartitionLastUpdateIndex to attach an update timestamp; no state is kept between
 * requests, and every method opens its indexes anew.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** This service responds to Http requests that request test executions. */
@Path("api/projects/{project}/test-executions")
public class TestExecutionService extends ApiBase {

	/** Gets a {@link TestExecutionWithPartition} from the {@link TestExecutionIndex}. */
	@GET
	@Operation(summary = "Get test execution", description = "Retrieves a single test execution", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestExecutionWithPartition getTestExecutionWithPartition(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam(
					"t") UnresolvedCommitDescriptor commit,
			@Parameter(
					description = "Uniform path to retrieve test executions for") @QueryParam(
					"uniform-path") UniformPath uniformPath,
			@Parameter(
					description = "Partition to retrieve test executions for") @QueryParam(
					"partition") String partition
	) throws StorageException {
		// The t parameter picks the branch and time to read from, so the same partition and path
		// can yield different executions for different t values.
		TestExecutionIndex result = openProjectIndex(TestExecutionIndex.class, determineHistoryOption(commit));
		// The lookup takes the partition first, then the path, and the index result is returned
		// unchanged as the response body.
		return result.getTestExecution(partition, uniformPath);
	}

	/** Gets the Path to the tests implementation. */
	@GET
	@Path("{testExecution}/implementation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test implementation path", description = "Returns a test executions corresponding implementation path.", tags = "Tests")
	@ApiResponse(responseCode = "204", description = "There is no test implementation for the given execution")
	public @Nullable String getTestExecutionImplementation(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the test implementation path.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// Both link lookups derive the history option the same way, so with the same t the
		// implementation and partition endpoints answer for the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		// TestLinksIndex is keyed by the path's string form, not by the UniformPath object.
		TestLinks testLinks = testLinksIndex.getTestLinks(testUniformPath.toString());

		// A null implementation is returned as is; JAX-RS then sends the documented 204 response
		// for an execution with no linked implementation.
		return testLinks.getTestImplementation();
	}

	/** Gets the partitions a test is located in. */
	@GET
	@Path("{testExecution}/partitions")
	@Operation(summary = "Get test execution partitions", description = "Returns all partitions in which the test execution path exists.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Set<String> getTestExecutionPartitions(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the partitions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		TestLinks testLinks = testLinksIndex.getTestLinks(testUniformPath.toString());
		// The set comes straight from the links entry, so it lists exactly the partitions recorded
		// for this test at the chosen commit.
		return testLinks.getPartitions();
	}

	/** Get the execution unit for a given test execution path and partition. */
	@GET
	@Path("{testExecution}/partitions/{partition}/execution-unit")
	@Operation(summary = "Get the execution unit", description = "Returns the path of the execution unit the given test belongs to.", tags = "Tests")
	@ApiResponse(responseCode = "204", description = "The given execution is not part of an execution unit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable String getTestExecutionExecutionUnit(
			@PathParam("testExecution") @Parameter(description = "The path of the test for which to return the execution unit.") UniformPath testUniformPath,
			@PathParam("partition") String partition,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestExecutionIndex testLinksIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		// Unlike the partitions lookup, this reads TestExecutionIndex, because the execution unit
		// belongs to one execution within a single partition.
		TestExecutionWithPartition execution = testLinksIndex.getTestExecution(partition, testUniformPath);
		// When the execution is not part of an execution unit, the null value becomes the
		// documented 204 response.
		return execution.getTestExecution().getExecutionUnit();
	}

	/** Returns all test execution partitions available in the project. */
	@GET
	@Path("partitions/all")
	@Operation(summary = "Get all test execution partitions", description = "Returns all available test execution partitions of the project that have been uploaded and processed up to the given commit.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllTestExecutionPartitions(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// Partition names come from TestExecutionIndex, so only partitions whose test executions
		// were processed up to the given commit are listed.
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, determineHistoryOption(commit));
		return testExecutionIndex.getPartitions();
	}

	/** Returns all test execution partition details available in the project. */
	@GET
	@Path("partitions/details")
	@Operation(summary = "Get details (name, last updated) for all test execution partitions", description = "Returns all available test execution partitions and their last updated timestamp; of the project that have been uploaded and processed up to the given commit.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PartitionInfo> getAllTestExecutionPartitionDetails(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// One history option is shared by both indexes, so partition names and their update times
		// are read at the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		// Passes the partition names to the last-update index and turns each returned map entry
		// into a PartitionInfo, so the list has one item per map entry, in the map's iteration
		// order. For example, two partitions whose entries carry timestamps 1000 and 2000 give two
		// items with lastUpdated 1000 and 2000.
		return lastUpdateIndex
				.getPartitionToLastUpdateMap(testExecutionIndex.getPartitions()).entrySet().stream()
				.map(entry -> new PartitionInfo(entry.getKey(), entry.getValue().getTimestamp()))
				.collect(Collectors.toList());
	}

	/**
	 * Response item for the details endpoint. The annotations fix the JSON field names, and
	 * lastUpdated holds the timestamp taken from the partition's last-update entry.
	 */
	record PartitionInfo(@JsonProperty("name") String name, @JsonProperty("lastUpdated") long lastUpdated) {

	}
}
