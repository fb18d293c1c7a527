/*
 * Provides two administrative debug endpoints over a project's test indices, both returning
 * human-readable text. The deletion endpoint loads every commit of a branch and binary-searches
 * them to find the first commit where a test execution no longer exists. At each probed commit it
 * opens the test execution index as of that commit. It then reports what the coverage unit change
 * index and the impacted tests index record for that test at the commit it found. The consistency
 * endpoint opens three test indices at one point in history and lists entries that appear in one
 * index but are missing from another.
 */
package com.melnevo.service.tests;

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

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Debug service that searches the commits of a branch to find the one where the given test was removed.
 */
@Path("api/projects/{project}/debug/tests")
public class DebugTestDeletionFinderService extends ApiBase {

	/**
	 * Debug service which determines when the given test execution was deleted
	 */
	@GET
	@Path("deletion")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Determines when a given test execution was deleted",
			description = "Depending on the number of commits on the branch this operation might be very expensive",
			tags = "Debugging")
	public String getTestDeletion(
			@Parameter(required = true)
			@QueryParam("branch")
			String branch,
			@QueryParam("partition")
			String partition,
			@QueryParam("test")
			UniformPath testExecutionPath
	) throws StorageException {
		// The search below assumes the test exists in a leading run of this list and is absent
		// from every later commit; if that does not hold, the reported commit is just one of
		// several transitions.
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> commitsForBranch = commitDescriptorIndex.getCommitsForBranch(branch);
		if (commitsForBranch.isEmpty()) {
			return "No commits on branch " + branch + " found!";
		}
		// The comparator never returns 0. A commit that still has the test yields -1, which moves
		// the search right, and one without it yields 1, which moves it left. The search therefore
		// always ends with a negative result whose insertion point is the first commit lacking the
		// test, after about log2(n) index openings instead of n.
		int index = binarySearch(commitsForBranch, commit -> {
			if (doesTestExist(partition, testExecutionPath, commit)) {
				return -1;
			} else {
				return 1;
			}
		});

		StringBuilder result = new StringBuilder();
		CCSMAssert.isTrue(index < 0, "Expected index to be negative");
		// Example with 8 commits where the test exists in commits 0 to 4: the probes at 4
		// (exists), then 6 and 5 (missing) end with lower at 5. The search returns -6, so the
		// insertion point is 5, the first commit without the test.
		int insertionPoint = -index - 1;
		// An insertion point of 0 means even the first commit lacks the test, and one equal to the
		// size means even the last commit still has it, so neither case names a removal commit.
		if (insertionPoint == 0) {
			result.append("The test does not seem to appear anywhere in the history.");
		} else if (insertionPoint == commitsForBranch.size()) {
			result.append("The test does still exist in "
					+ commitsForBranch.get(commitsForBranch.size() - 1).toServiceCallFormat());
		} else {
			ParentedCommitDescriptor commitDescriptor = commitsForBranch.get(insertionPoint);
			appendTestRemovalSummary(partition, testExecutionPath, result, commitDescriptor);
		}
		return result.toString();
	}

	/**
	 * Opens the test execution index as of the given commit on every call, so each probe of the
	 * search reads a separate historic state; the test counts as existing when the lookup for the
	 * partition and path returns a non-null execution.
	 */
	private boolean doesTestExist(String partition, UniformPath testExecutionPath, ParentedCommitDescriptor commit)
			throws StorageException {
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
				HistoryAccessOption.readCommit(commit));
		TestExecutionWithPartition testExecution = testExecutionIndex.getTestExecution(partition, testExecutionPath);
		return testExecution != null;
	}

	/**
	 * Appends the removal commit, its parents when it is a merge, and which test-impact indices
	 * record the test at that commit; each check appends a line only on a match, so a missing line
	 * means that index has no such entry.
	 */
	private void appendTestRemovalSummary(String partition, UniformPath testExecutionPath, StringBuilder result,
			ParentedCommitDescriptor commitDescriptor) throws StorageException {
		result.append("The test was removed in " + commitDescriptor.toServiceCallFormat() + "!\n");
		if (commitDescriptor.isMergeCommit()) {
			result.append("The commit was a merge of " + commitDescriptor.getParentCommits() + "!\n");
		}
		// Built once from the partition and the string form of the path, and reused as the lookup
		// key for the deleted set, the changed set and the impacted tests map below.
		PartitionAndPath partitionAndPath = new PartitionAndPath(partition, testExecutionPath.toString());
		// This index is opened without a history option and the commit is passed to the entry
		// lookup instead, whereas the impacted tests index below is opened at the commit itself
		// and queried only for the requested partition.
		CoverageUnitChangeIndex coverageUnitChangeIndex = openProjectIndex(CoverageUnitChangeIndex.class, null);
		CoverageUnitChangeEntry changeEntry = coverageUnitChangeIndex.getExistingOrEmptyEntry(commitDescriptor);
		if (changeEntry.getDeletedTests().contains(partitionAndPath)) {
			result.append("CoverageUnitChangeIndex contains the test as deleted for that commit.\n");
		}
		if (changeEntry.getChangedTests().contains(partitionAndPath)) {
			result.append("CoverageUnitChangeIndex contains the test as changed for that commit.\n");
		}
		ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class,
				HistoryAccessOption.readCommit(commitDescriptor));
		Map<PartitionAndPath, ImpactReason> impactedTests = impactedTestsIndex
				.getAllImpactedTestsOnPartitions(List.of(partition));
		if (impactedTests.containsKey(partitionAndPath)) {
			result.append("ImpactedTestsIndex contains the test as impacted for that commit.\n");
			result.append("  " + impactedTests.get(partitionAndPath).toString() + "\n");
		}
	}

	/** Checks a given commit for consistency issues and returns the result. */
	@GET
	@Path("consistency-check")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Checks a given commit for consistency",
			description = "Checks all related tests indices whether any of them has any outdated entries should have been deleted.",
			tags = "Debugging")
	public String checkConsistency(
			@Parameter(required = true)
			@QueryParam(value = "t")
			UnresolvedCommitDescriptor commit

	) throws StorageException {
		// All three indices are opened with the same history option so that the comparisons below
		// describe a single point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);
		Map<PartitionAndPath, ImpactReason> impactedTests = impactedTestsIndex.getAllImpactedTests();

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		List<PartitionAndPath> testExecutions = TestExecutionIndex.getPartitionAndPaths(testExecutionIndex.getAllTestExecutions().keySet());

		CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		// Coverage units are gathered across every partition this index reports, while test
		// executions come from all keys of the execution index.
		List<PartitionAndPath> coverageUnits = coverageUnitToMethodsMapIndex.getAllTests(new HashSet<>(coverageUnitToMethodsMapIndex.getPartitions()));

		StringBuilder result = new StringBuilder();
		result.append("Commit has " + impactedTests.size() + " impacted tests.\n");
		boolean hasInconsistency = reportTestExecutionInconsistency(impactedTests, testExecutions, result);
		// The non-short-circuit |= makes each report run and append its listing even after an
		// earlier one found problems; using || would skip the later reports.
		hasInconsistency |= reportImpactedTestsInconsistency(impactedTests, coverageUnits, result);
		hasInconsistency |= reportCoverageUnitInconsistency(testExecutions, coverageUnits, result);
		if (!hasInconsistency) {
			result.append("Didn't find any inconsistencies!");
		}
		return result.toString();
	}

	/**
	 * Returns whether any entries were listed, so the caller can decide whether to print the
	 * all-clear line; the set is sorted before listing so the output order is stable.
	 */
	private static boolean reportTestExecutionInconsistency(Map<PartitionAndPath, ImpactReason> impactedTests,
			List<PartitionAndPath> testExecutions, StringBuilder result) {
		//Find tests that do not exist in the test-executions index.
		HashSet<PartitionAndPath> testsNotInTestExecution = CollectionUtils.differenceSet(impactedTests.keySet(),
				new Collection[]{testExecutions});
		if (testsNotInTestExecution.isEmpty()) {
			return false;
		}

		result.append(testsNotInTestExecution.size() + " of them do not exist in the TestExecutionIndex.\n");
		for (PartitionAndPath partitionAndPath : CollectionUtils.sort(testsNotInTestExecution)) {
			result.append("  - " + partitionAndPath.getPartition() + " " + partitionAndPath.getUniformPath() + "\n");
		}
		return true;
	}

	/**
	 * Follows the same pattern as the previous report, but checks impacted tests against coverage
	 * units; "of them" in the count line refers to the impacted-tests total the caller appended
	 * first.
	 */
	private static boolean reportImpactedTestsInconsistency(Map<PartitionAndPath, ImpactReason> impactedTests,
			List<PartitionAndPath> coverageUnits, StringBuilder result) {
		//Find impacted tests that do not exist in the coverage unit index.
		HashSet<PartitionAndPath> testsNotInCoverageUnits = CollectionUtils.differenceSet(impactedTests.keySet(),
				new Collection[]{coverageUnits});
		if (testsNotInCoverageUnits.isEmpty()) {
			return false;
		}

		result.append(
				testsNotInCoverageUnits.size() + " of them do not exist in the CoverageUnitToMethodsMapIndex.\n");
		for (PartitionAndPath partitionAndPath : CollectionUtils.sort(testsNotInCoverageUnits)) {
			result.append("  - " + partitionAndPath.getPartition() + " " + partitionAndPath.getUniformPath() + "\n");
		}
		return true;
	}

	/**
	 * Compares in the opposite direction from the other two reports, starting from coverage units
	 * rather than impacted tests, so its heading names both indices instead of referring back to
	 * the impacted-tests count.
	 */
	private static boolean reportCoverageUnitInconsistency(List<PartitionAndPath> testExecutions,
			List<PartitionAndPath> coverageUnits, StringBuilder result) {
		//Find tests that exist in the coverage unit index but not in the test execution index
		HashSet<PartitionAndPath> coverageUnitsNotInTestExecution = CollectionUtils.differenceSet(coverageUnits,
				new Collection[]{testExecutions});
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
	 * Binary search that returns the index of the element if it is found or the negated index of the insertion point.
	 * This behaves the same as {@link java.util.Arrays#binarySearch(Object[], Object)} and similar methods.
	 *
	 * @param commits    list to find a commit in.
	 * @param comparator the method to use for comparing commits on the list
	 * @return the index where the element has been found or the negated index of the insertion point
	 */
	private static int binarySearch(List<ParentedCommitDescriptor> commits,
			FunctionWithException<ParentedCommitDescriptor, Integer, StorageException> comparator)
			throws StorageException {
		// The search runs over the half-open range from lower to upper; an empty list has
		// insertion point 0, which is encoded as -1.
		int upper = commits.size();
		if (upper == 0) {
			return -1;
		}
		int lower = 0;
		while (lower < upper) {
			// The unsigned shift halves the sum correctly even when lower plus upper overflows
			// int.
			int middle = (lower + upper) >>> 1;
			int compare = comparator.apply(commits.get(middle));
			if (compare == 0) {
				return middle;
			} else if (compare < 0) {
				// A negative comparison means the target lies after middle, so middle is excluded.
				// A positive one keeps middle as a possible insertion point by making it the new
				// upper bound. When the loop ends, lower equals upper and is the insertion point,
				// returned as -lower - 1 so that index 0 maps to -1.
				lower = middle + 1;
			} else {
				upper = middle;
			}
		}
		// Calculate the negated index of the insertion point
		return -lower - 1;
	}
}
