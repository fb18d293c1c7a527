/*
 * Loads test history entries at a commit and narrows them in up to three steps: choosing per-path
 * or per-partition entries, applying a query, and optionally keeping only tests with coverage.
 * getTestHistoryEntries builds one history access option from the commit and passes it on to
 * filterTestsWithoutCoverage, so the test history index and the coverage index are read at the
 * same commit.
 */
package com.melnevo.service.tests;

import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.tests.IQueryableTestHistoryIndex;
import com.melnevo.index.tests.TestHistoryByPartitionDelegateIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.issues.QueryServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Static helpers for the {@link TestQueryService}.
 */
public class TestQueryUtils {
	/** Returns the test history entries that result from the query and/or match the restrictions. */
	public static List<TestHistoryEntry> getTestHistoryEntries(String query, boolean onlyWithCoverage,
															   boolean onPartitionLevel, CommitDescriptor resolvedCommit,
															   IStorageQueryContext serviceInfo) throws
			StorageException {
		// This one access option is reused for both indexes opened in this class.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);

		TestHistoryIndex testHistoryIndex =
				serviceInfo.getProjectStorageSystem().openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		IQueryableTestHistoryIndex index;
		// The partition-level delegate wraps the same history index, so queries and lookups below
		// run against per-partition entries instead of per-path ones.
		if (onPartitionLevel) {
			index = new TestHistoryByPartitionDelegateIndex(testHistoryIndex);
		} else {
			index = testHistoryIndex;
		}

		List<TestHistoryEntry> testHistoryEntries;
		// An empty query skips query parsing and returns every object of the chosen index.
		if (query.isEmpty()) {
			testHistoryEntries = index.getAllObjects();
		} else {
			// The query time is the commit timestamp capped at the current clock, so a commit
			// timestamp ahead of now is replaced by System.currentTimeMillis().
			List<String> tests = QueryServiceBase
					.performQueryWithErrorHandling(query, index, Math.min(resolvedCommit.getTimestamp(), System.currentTimeMillis()),
							StoredQueryIndex.EStoredQueryType.TEST, serviceInfo);
			// getByIds can yield nulls for returned IDs, which are dropped so only existing
			// entries remain.
			testHistoryEntries = index.getByIds(tests).stream().filter(Objects::nonNull).toList();
		}

		// Coverage filtering runs on the already queried list, so it only checks entries that
		// matched.
		if (onlyWithCoverage) {
			testHistoryEntries = filterTestsWithoutCoverage(historyAccessOption, testHistoryEntries, serviceInfo);
		}

		return testHistoryEntries;
	}

	/**
	 * Expands each entry into one (partition, uniform path) pair per partition, asks the coverage
	 * index which pairs have coverage, and keeps an entry if any of its pairs does, in the order
	 * of its first covered pair.
	 */
	private static List<TestHistoryEntry> filterTestsWithoutCoverage(HistoryAccessOption historyAccessOption,
																	 List<TestHistoryEntry> testHistoryEntries, IStorageQueryContext serviceInfo) throws StorageException {
		List<PartitionAndPath> tests = new ArrayList<>();
		// Keyed by uniform path so a covered pair can be mapped back to its entry.
		Map<String, TestHistoryEntry> uniformPathToTestEntry = new HashMap<>();
		for (TestHistoryEntry testHistoryEntry : testHistoryEntries) {
			uniformPathToTestEntry.put(testHistoryEntry.getUniformPath(), testHistoryEntry);
			for (String partition : testHistoryEntry.getPartitions()) {
				tests.add(new PartitionAndPath(partition, testHistoryEntry.getUniformPath()));
			}
		}

		CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex =
				serviceInfo.getProjectStorageSystem()
						.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		// The returned flags line up by position with the pairs in tests.
		List<Boolean> testsWithCoverage = coverageUnitToMethodsMapIndex.getTestsWithCoverage(tests);

		List<TestHistoryEntry> result = new ArrayList<>();
		// CollectionUtils.forEach walks the pairs and their flags side by side.
		CollectionUtils.forEach(tests, testsWithCoverage, (test, hasCoverage) -> {
			if (hasCoverage) {
				// Removing the entry ensures it is added once; an entry with partitions A and B
				// both covered yields a single result.
				TestHistoryEntry testHistoryEntry = uniformPathToTestEntry.remove(test.getUniformPath());
				if (testHistoryEntry != null) {
					result.add(testHistoryEntry);
				}
			}
		});
		return result;
	}
}
