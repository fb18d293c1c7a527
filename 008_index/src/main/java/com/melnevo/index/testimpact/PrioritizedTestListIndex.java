/*
 * Stores ranked lists of SelectedTest as serialized ArrayLists keyed by list ID. appendToList adds
 * the tests that are not already listed, using equality by path and partition, gives them
 * increasing ranks and keeps a running suite duration. deleteTestsWithRanking drops tests by rank,
 * then rebuilds the list and recomputes the running durations. Both return a TestListDeltaSummary
 * holding the counts, the total duration and a streaming XXHash64 over each listed test's path,
 * partition and rank in list order.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Stores lists of {@link SelectedTest}s by list ID, where each test carries its
 * rank in the list.
 */
@Index(name = "prioritized-test-lists", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class PrioritizedTestListIndex implements IProjectIndex {

	// Each value is a whole list, so every change rewrites the full list for its ID.
	private final ValueIndex<ArrayList<SelectedTest>> delegate;

	public PrioritizedTestListIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	// A missing list comes back as a new empty list, which lets appendToList start a list from
	// nothing.
	public List<SelectedTest> getTestList(String listId) throws StorageException {
		@Nullable List<SelectedTest> list = delegate.getValue(listId);
		if (list == null) {
			return new ArrayList<>();
		}
		return list;
	}

	// Keys tests by rank, so if two tests share a rank, the later one in the list replaces the
	// earlier.
	private Map<Integer, SelectedTest> getRankMappedTests(String listId) throws StorageException {
		Map<Integer, SelectedTest> result = new HashMap<>();
		@Nullable List<SelectedTest> list = delegate.getValue(listId);
		if (list != null) {
			list.forEach(test -> result.put(test.rank(), test));
		}
		return result;
	}

	// Removes the tests with the given ranks and keeps the ranks of the remaining tests unchanged,
	// so gaps can remain. The suite duration is then recomputed as a running sum in the map's
	// iteration order. For remaining durations of 100 and 300, the stored values become 100 and
	// 400 and the summary total is 400.
	public TestListDeltaSummary deleteTestsWithRanking(String listId, Set<Integer> testRankings)
			throws StorageException {
		Map<Integer, SelectedTest> map = getRankMappedTests(listId);
		for (int rank : testRankings) {
			SelectedTest test = map.get(rank);
			CCSMAssert.isTrue(test.rank() == rank, "Assuming ranks with an corresponding list index.");
			map.remove(rank);
		}

		long totalDurationMs = 0;
		ArrayList<SelectedTest> newTestList = new ArrayList<>(map.values().size());
		StreamingXXHash64 testListHash = XXHashUtils.streamingHash64();

		for (SelectedTest test : map.values()) {
			updateHashWithTestAtPosition(testListHash, test);
			totalDurationMs += test.durationInMs();
			newTestList.add(SelectedTest.withSuiteDuration(test, totalDurationMs));
		}
		delegate.setValue(listId, newTestList);

		// removedTests is the number of requested ranks, and addedTests is always 0 here.
		return new TestListDeltaSummary(newTestList.size(), 0, testRankings.size(), totalDurationMs,
				XXHashUtils.asReadableString(testListHash));
	}

	// Deletes the whole list, so a later getTestList returns an empty list.
	public void clearRankingResult(String listId) throws StorageException {
		delegate.removeValue(listId);
	}

	public TestListDeltaSummary appendToList(String prioritizedTestListId, Collection<SelectedTest> toAppend)
			throws StorageException {
		int suiteTestCount = 0;
		long suiteDurationMs = 0;
		int addedTests = 0;

		StreamingXXHash64 testListHash = XXHashUtils.streamingHash64();

		// The linked set drops duplicates in the input and keeps the input order. Removing tests
		// that are already listed relies on SelectedTest equality, so a test already listed under
		// the same path and partition is not appended again.
		Set<SelectedTest> remaining = new LinkedHashSet<>(toAppend);
		ArrayList<SelectedTest> containedTests = new ArrayList<>(getTestList(prioritizedTestListId));
		// New ranks continue after the highest existing rank, and an empty list starts at 1. With
		// existing ranks 1 to 3, two appended tests get ranks 4 and 5.
		int maxTestRankingNumber = 0;
		for (SelectedTest test : containedTests) {
			remaining.remove(test);

			maxTestRankingNumber = Math.max(maxTestRankingNumber, test.rank());
			suiteTestCount++;
			suiteDurationMs += test.durationInMs();

			updateHashWithTestAtPosition(testListHash, test);
		}

		for (SelectedTest test : remaining) {
			addedTests++;
			suiteTestCount++;
			suiteDurationMs += test.durationInMs();
			maxTestRankingNumber++;
			// The stored suite duration includes all existing tests plus the appended tests up to
			// this one. With an existing total of 500, appended durations of 100 and 50 store 600
			// and 650. The coverage counts start at 0.
			containedTests.add(new SelectedTest(test.uniformPath(), test.partition(), test.durationInMs(),
					maxTestRankingNumber, suiteDurationMs, 0, 0));

			updateHashWithTestAtPosition(testListHash, test);
		}

		delegate.setValue(prioritizedTestListId, containedTests);

		return new TestListDeltaSummary(suiteTestCount, addedTests, 0, suiteDurationMs,
				XXHashUtils.asReadableString(testListHash));
	}

	// Feeds the path, the partition (empty when null) and the rank as strings, so the hash depends
	// on list order and on ranks.
	private static void updateHashWithTestAtPosition(StreamingXXHash64 testListHash, SelectedTest test) {
		XXHashUtils.updateHash(testListHash, test.uniformPath().toString());
		XXHashUtils.updateHash(testListHash, StringUtils.emptyIfNull(test.partition()));
		XXHashUtils.updateHash(testListHash, Integer.toString(test.rank()));
	}

	// The stream runs over the list after it has been fully loaded, so it does not read lazily
	// from storage.
	public IStreamWithException<SelectedTest, StorageException> getTestListStream(String listId)
			throws StorageException {
		return IStreamWithException.of(
				IStreamSource.ofIterable(getTestList(listId), StorageException.class));
	}

	/**
	 * @param totalTests      The number of tests in the list after the change.
	 * @param addedTests      The number of tests added to the list.
	 * @param removedTests    The number of tests removed from the list.
	 * @param totalDurationMs The duration of all tests in the list after the change.
	 * @param testListHash    The hash of the full list of {@link SelectedTest}s.
	 */
	public record TestListDeltaSummary(int totalTests, int addedTests, int removedTests, long totalDurationMs,
									   String testListHash) {
	}
}
