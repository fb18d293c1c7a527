/*
 * Builds the execution history of one test by walking from a requested commit through the
 * predecessor commits recorded on each execution, reading TestExecutionIndex at each commit
 * visited. A priority queue holds the commits still to visit, and a set holds those already
 * visited. The walk stops after a fixed number of distinct executions or when no commits remain.
 * The results are sorted by commit in reverse natural order and wrapped with per-result counts and
 * the starting commit.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Gets the execution history of a single test execution. */
@Path("api/projects/{project}/test-executions/{testExecution}/history")
public class TestHistoryService extends ApiBase {

	/**
	 * Caps the walk: once this many distinct executions are collected, no further predecessors are
	 * read.
	 */
	private static final int MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN = 20;

	/**
	 * Gets a List of {@link TestExecutionWithPartition} from the {@link TestExecutionIndex} for the given commit.
	 */
	@GET
	@Operation(
			summary = "Get test history",
			description = "Retrieves the history of executions of a specific test.",
			tags = "Tests",
			responses = @ApiResponse(
					responseCode = "404",
					description = "Could not find test executions for given parameters."
			)
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestHistoryWrapper getTestHistory(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@Parameter(description = "Uniform path to retrieve test history for") @PathParam("testExecution") UniformPath uniformPath,
			@Parameter(description = "Partition to retrieve test history for") @QueryParam("partition") String partition
	) throws StorageException {
		// Rejects paths that are not test executions with a 400 before any index is opened.
		if (!uniformPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}

		// The resolved commit is both where the walk starts and the endCommit reported in the
		// response.
		CommitDescriptor commit = resolve(unresolvedCommitDescriptor);
		List<TestExecutionWithPartition> result = new ArrayList<>();
		PriorityQueue<CommitDescriptor> commitsForTest = new PriorityQueue<>();
		Set<CommitDescriptor> processedCommits = new HashSet<>();

		commitsForTest.add(commit);

		while (!commitsForTest.isEmpty() && result.size() < MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN) {
			// poll takes the smallest queued commit by CommitDescriptor's natural order.
			CommitDescriptor currentCommit = commitsForTest.poll();
			processedCommits.add(currentCommit);

			// Each visited commit gets its own index view at that commit's branch and timestamp.
			TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, HistoryAccessOption
					.readTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp()));
			TestExecutionWithPartition testExecutionInfo = testExecutionIndex.getTestExecution(partition, uniformPath);
			// A commit with no execution for this partition and path adds nothing, and its
			// predecessors are not queued, so the walk ends along that line of history.
			if (testExecutionInfo == null) {
				continue;
			}

			// Queues only predecessors not yet visited. A commit can still be queued twice before
			// it is visited, which the contains check below absorbs.
			commitsForTest.addAll(
					CollectionUtils.differenceSet(testExecutionInfo.getPredecessorCommits(), processedCommits));
			if (!result.contains(testExecutionInfo)) {
				result.add(testExecutionInfo);
			}
		}

		// An empty result, including the case where the start commit itself has no execution,
		// becomes a 404.
		if (result.isEmpty()) {
			throw new NotFoundException("No test execution found for the given parameters.");
		}

		// Sorts by commit in reverse natural order, regardless of the order in which the queue
		// visited the commits.
		result.sort(Comparator.comparing(TestExecutionWithPartition::getCommit).reversed());
		return new TestHistoryWrapper(result, commit);
	}

	private static class TestHistoryWrapper {

		@JsonProperty("testResultSummary")
		private final CounterSet<ETestExecutionResult> testResultSummary = new CounterSet<>();

		@JsonProperty("testHistory")
		private final List<TestExecutionWithPartition> testHistory;

		@JsonProperty("endCommit")
		private final CommitDescriptor endCommit;

		private TestHistoryWrapper(List<TestExecutionWithPartition> testHistory, CommitDescriptor endCommit) {
			this.testHistory = testHistory;
			this.endCommit = endCommit;
			// Adds zero for every result value first, so the summary has an entry for each value,
			// even one that no execution has. Then it counts one per history entry; for example,
			// entries with results A, A and B give A=2, B=1 and 0 for all other values.
			testResultSummary.incAll(Arrays.asList(ETestExecutionResult.values()), 0);
			for (TestExecutionWithPartition testExecution : testHistory) {
				testResultSummary.inc(testExecution.getTestExecution().getResult());
			}
		}
	}
}
