/*
 * Two admin-only debugging endpoints over the test indices. The deletion endpoint binary-searches
 * a branch's commits for the first one whose test execution index lacks a given test, opening that
 * index at each probed commit. It then explains the hit with entries from the coverage unit change
 * index and the impacted tests index. The consistency endpoint loads the impacted tests, test
 * executions and coverage units of one commit and reports, as sorted text, the set differences
 * between them. Both endpoints return human-readable text rather than structured data.
 */
package com.melnevo.service.tests.debug;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.testimpact.CoverageUnitChangeEntry;
import com.melnevo.index.testimpact.CoverageUnitChangeIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ImpactReason;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/tests/debug")
public class DebugTestDeletionFinderService extends ApiBase {

	@GET
	@Path("deletion")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Determines when a given test execution was deleted", description = "Depending on the number of commits on the branch this operation might be very expensive.", tags = "Debugging")
	public String getTestDeletion(@Parameter(required = true) @QueryParam("branch") String branch,
								  @QueryParam("partition") String partition, @QueryParam("test") UniformPath testExecutionPath) throws StorageException {
		// The commit list is read with a null history option, unlike the per-commit index reads
		// below.
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> commitsForBranch = commitDescriptorIndex.getCommitsForBranch(branch);
		if (commitsForBranch.isEmpty()) {
			return "No commits on branch " + branch + " found!";
		}
		// We will use binary search since we can assume that some commits will contain the test and some of them
		// won't. We hence search for the first commit that doesn't contain the test since it is likely the one where
		// the test got deleted.
		int index = binarySearch(commitsForBranch, commitDescriptor -> {
			// Each probe opens the test execution index at that commit, so the search costs about
			// log2 of the branch length in index opens, for example three probes for five commits.
			if (doesTestExist(partition, testExecutionPath, commitDescriptor.getCommit())) {
				// The test was there at the given commit, so search for a more recent commit
				return -1;
			}

			// The test wasn't there at the given commit, so search for an older commit which might be the one when the
			// test was removed
			return 1;
		});

		StringBuilder result = new StringBuilder();
		// The comparator never returns 0, so binarySearch cannot report a match and always ends
		// with a negative value that encodes the insertion point.
		CCSMAssert.isTrue(index < 0, "Expected index to be negative");
		// The insertion point is the first position where the test is absent, with later positions
		// treated as more recent. Example with five commits and the test present at 0 to 2: middle
		// 2 has the test, so lower becomes 3. Middle 4 lacks it, so upper becomes 4; middle 3
		// lacks it, so upper becomes 3. The loop returns -4, giving insertion point 3. The search
		// assumes presence flips only once along the list; if it flips several times, only one of
		// the flips is found.
		int insertionPoint = -index - 1;
		// Insertion point 0 means even the first commit lacks the test.
		if (insertionPoint == 0) {
			result.append("The test does not seem to appear anywhere in the history.");
		} else if (insertionPoint == commitsForBranch.size()) {
			result.append("The test does still exist in " + commitsForBranch.getLast().getCommit().toServiceCallFormat());
		} else {
			ParentedCommitDescriptor commitDescriptor = commitsForBranch.get(insertionPoint);
			appendTestRemovalSummary(partition, testExecutionPath, result, commitDescriptor);
		}
		return result.toString();
	}

	private boolean doesTestExist(String partition, UniformPath testExecutionPath, CommitDescriptor commit)
			throws StorageException {
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				HistoryAccessOption.readCommit(commit));
		TestExecutionWithPartition testExecution = testExecutionIndex.getTestExecution(partition, testExecutionPath);
		return testExecution != null;
	}

	private void appendTestRemovalSummary(String partition, UniformPath testExecutionPath, StringBuilder result,
										  ParentedCommitDescriptor commitDescriptor) throws StorageException {
		result.append("The test was removed in " + commitDescriptor.getCommit() + "!\n");
		if (commitDescriptor.isMergeCommit()) {
			result.append("The commit was a merge of " + commitDescriptor.getParentCommits() + "!\n");
		}

		// The key is rebuilt from the partition and the path's string form so it can be looked up
		// in the change entry's test sets and in the impacted tests map.
		PartitionAndPath partitionAndPath = new PartitionAndPath(partition, testExecutionPath.toString());

		// Unlike the impacted tests index below, the change index is opened with a null history
		// option and queried by the removing commit itself.
		CoverageUnitChangeIndex coverageUnitChangeIndex = openProjectIndex(CoverageUnitChangeIndex.class, null);
		CoverageUnitChangeEntry changeEntry = coverageUnitChangeIndex
				.getExistingOrEmptyEntry(commitDescriptor.getCommit());
		if (changeEntry.getDeletedTests().contains(partitionAndPath)) {
			result.append("CoverageUnitChangeIndex contains the test as deleted for that commit.\n");
		}
		if (changeEntry.getChangedTests().contains(partitionAndPath)) {
			result.append("CoverageUnitChangeIndex contains the test as changed for that commit.\n");
		}

		ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class,
				HistoryAccessOption.readCommit(commitDescriptor.getCommit()));
		// Impacted tests are read only for the requested partition, as of the removing commit.
		Map<PartitionAndPath, ImpactReason> impactedTests = impactedTestsIndex
				.getAllImpactedTestsOnPartitions(List.of(partition));

		if (impactedTests.containsKey(partitionAndPath)) {
			result.append("ImpactedTestsIndex contains the test as impacted for that commit.\n");
			result.append("  " + impactedTests.get(partitionAndPath).toString() + "\n");
		}
	}

	@GET
	@Path("consistency-check")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Checks a given commit for consistency", description = "Checks all related tests indices whether any of them has any outdated entries should have been deleted.", tags = "Debugging")
	public String checkConsistency(
			@Parameter(required = true) @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);
		Map<PartitionAndPath, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		// Test execution keys are turned into partition-and-path pairs so that all three sources
		// compare as the same type.
		List<PartitionAndPath> testExecutions = TestExecutionIndex.getPartitionAndPaths(testExecutionIndex.getAllTestExecutions().keySet());
		CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		List<PartitionAndPath> coverageUnits = coverageUnitToMethodsMapIndex
				.getAllTests(new HashSet<>(coverageUnitToMethodsMapIndex.getPartitions()));

		StringBuilder result = new StringBuilder();
		result.append("Commit has " + impactedTests.size() + " impacted tests.\n");
		boolean hasInconsistency = reportTestExecutionInconsistency(impactedTests, testExecutions, result);
		// The |= operator on booleans evaluates its right side every time, so all three reports
		// are written even after an earlier one found a problem.
		hasInconsistency |= reportImpactedTestsInconsistency(impactedTests, coverageUnits, result);
		hasInconsistency |= reportCoverageUnitInconsistency(testExecutions, coverageUnits, result);

		if (!hasInconsistency) {
			result.append("Didn't find any inconsistencies!");
		}

		return result.toString();
	}

	private static boolean reportTestExecutionInconsistency(Map<PartitionAndPath, ImpactReason> impactedTests,
															List<PartitionAndPath> testExecutions, StringBuilder result) {
		// The resulting difference set is reported as impacted tests absent from the test
		// executions at this commit. Its count follows the summary line about impacted tests,
		// which is why the message says "of them".
		HashSet<PartitionAndPath> testsNotInTestExecution = CollectionUtils
				.differenceSet(impactedTests.keySet(), new Collection[] { testExecutions });
		if (testsNotInTestExecution.isEmpty()) {
			return false;
		}

		result.append(testsNotInTestExecution.size() + " of them do not exist in the TestExecutionIndex.\n");
		// Sorting keeps the listing in a stable order from call to call.
		for (PartitionAndPath partitionAndPath : CollectionUtils.sort(testsNotInTestExecution)) {
			result.append("  - " + partitionAndPath.getPartition() + " " + partitionAndPath.getUniformPath() + "\n");
		}
		return true;
	}

	private static boolean reportImpactedTestsInconsistency(Map<PartitionAndPath, ImpactReason> impactedTests,
															List<PartitionAndPath> coverageUnits, StringBuilder result) {
		// Same check as above, but against the coverage units instead of the test executions.
		HashSet<PartitionAndPath> testsNotInCoverageUnits = CollectionUtils
				.differenceSet(impactedTests.keySet(), new Collection[] { coverageUnits });
		if (testsNotInCoverageUnits.isEmpty()) {
			return false;
		}

		result.append(testsNotInCoverageUnits.size() + " of them do not exist in the CoverageUnitToMethodsMapIndex.\n");
		for (PartitionAndPath partitionAndPath : CollectionUtils.sort(testsNotInCoverageUnits)) {
			result.append("  - " + partitionAndPath.getPartition() + " " + partitionAndPath.getUniformPath() + "\n");
		}

		return true;
	}

	private static boolean reportCoverageUnitInconsistency(List<PartitionAndPath> testExecutions,
														   List<PartitionAndPath> coverageUnits, StringBuilder result) {
		// Here the direction is coverage units minus test executions, so tests that only appear in
		// the test executions are not reported.
		HashSet<PartitionAndPath> coverageUnitsNotInTestExecution = CollectionUtils
				.differenceSet(coverageUnits, new Collection[] { testExecutions });
		if (coverageUnitsNotInTestExecution.isEmpty()) {
			return false;
		}

		result.append(coverageUnitsNotInTestExecution.size()
				+ " of the tests in the CoverageUnitToMethodsMapIndex do not exist in the TestExecutionIndex.\n");
		for (PartitionAndPath partitionAndPath : CollectionUtils.sort(coverageUnitsNotInTestExecution)) {
			result.append("  - " + partitionAndPath.getPartition() + " " + partitionAndPath.getUniformPath() + "\n");
		}
		return true;
	}

	/**
	 * Returns the index of a match, or (-(insertion point) - 1) if the comparator never returns 0.
	 */
	private static <T> int binarySearch(List<T> commits,
										FunctionWithException<T, Integer, StorageException> comparator) throws StorageException {
		// upper is exclusive: the search keeps the range [lower, upper) of positions not yet
		// decided.
		int lower = 0;
		int upper = commits.size();
		if (upper == 0) {
			// An empty list gives -1, which means insertion point 0.
			return -1;
		}

		while (lower < upper) {
			// The unsigned shift halves the sum without going negative, even if lower + upper
			// overflows int.
			int middle = (lower + upper) >>> 1;
			int compare = comparator.apply(commits.get(middle));
			if (compare == 0) {
				return middle;
			}

			if (compare < 0) {
				// A negative comparison result moves the search towards later positions, and a
				// positive one moves it towards earlier positions.
				lower = middle + 1;
			} else {
				upper = middle;
			}
		}

		// When the loop ends, lower equals upper, the first position the comparator placed after
		// its target. Encoding it as -lower - 1 keeps the result negative even for position 0.
		return -lower - 1;
	}
}
