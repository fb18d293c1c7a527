package com.melnevo.index.testimpact;

import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jpountz.xxhash.StreamingXXHash64;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.engine.persistence.store.StorageIterators;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project index that stores a list of tests for a ranking result. Tests can also be appended to a stored list. Note
 * that this index does not store any code coverage.
 */
@Index(name = "prioritized-test-lists", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class PrioritizedTestListIndex implements IProjectIndex {

	// Lists are stored by list id.
	private final ValueIndex<ArrayList<SelectedTest>> delegate;

	/**
	 * @param totalTests number of total tests in the list
	 * @param addedTests number of tests that were added in the operation that produced this summary.
	 * @param removedTests number of tests that were removed in the operation that produced this summary.
	 * @param totalDurationMs total duration (in milliseconds) of all tests in the list
	 * @param testListHash {@link XXHashUtils#asReadableString(StreamingXXHash64)}-serialized hash
	 */
	public record TestListDeltaSummary(int totalTests, int addedTests, int removedTests, long totalDurationMs,
			String testListHash) {

	}

	public PrioritizedTestListIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	public List<SelectedTest> getTestList(String listId) throws StorageException {
		// A missing id reads as null.
		@Nullable List<SelectedTest> list = this.delegate.getValue(listId);
		if (list == null) {
			// An unknown list id gives a new empty list, so callers need no null check.
			return new ArrayList<>();
		}
		return list;
	}

	// The suite duration starts as 0 here; a missing test duration counts as 0 ms.
	private ArrayList<SelectedTest> convert(List<PrioritizableTest> tests) {
		return new ArrayList<>(CollectionUtils.map(tests, test -> new SelectedTest(
				test.getUniformPath(),
				test.getPartition(),
				test.getDurationInMs(0L),
				test.getRank(),
				0L,
				test.getNumberOfAdditionallyCoveredMethods(),
				0
		)));
	}

	public void setTestList(String listId, List<PrioritizableTest> tests) throws StorageException {
		this.delegate.setValue(listId, convert(tests));
	}

	// A rank shared by several tests keeps only the last one.
	private Map<Integer, SelectedTest> getRankMappedTests(String listId) throws StorageException {
		Map<Integer, SelectedTest> result = new HashMap<>();
		@Nullable List<SelectedTest> list = this.delegate.getValue(listId);
		if (list != null) {
			list.forEach(test -> result.put(test.rank(), test));
		}
		return result;
	}

	/**
	 * Deletes the tests with the given rankings and returns a summary of the deletion.
	 */
	public TestListDeltaSummary deleteTestsWithRanking(String listId, Set<Integer> testRankings) throws StorageException {
		Map<Integer, SelectedTest> map = getRankMappedTests(listId);
		// Ranks are expected to exist; an unknown rank yields null and the rank check fails on it.
		for (int rank : testRankings) {
			SelectedTest test = map.get(rank);
			CCSMAssert.isTrue(test.rank() == rank, "Assuming ranks with an corresponding list index.");
			map.remove(rank);
		}
		// Remaining tests keep their ranks, but their suite durations are summed again, in the
		// map's iteration order.
		long totalDurationMs = 0L;
		ArrayList<SelectedTest> newTestList = new ArrayList<>(map.values().size());
		StreamingXXHash64 testListHash = XXHashUtils.streamingHash64();
		for (SelectedTest test : map.values()) {
			updateHashWithTestAtPosition(testListHash, test);
			totalDurationMs += test.durationInMs();
			newTestList.add(SelectedTest.withSuiteDuration(test, totalDurationMs));
		}
		delegate.setValue(listId, newTestList);
		// The removed count is the size of the requested rank set, not a count of tests actually
		// found.
		return new TestListDeltaSummary(newTestList.size(), 0, testRankings.size(), totalDurationMs, XXHashUtils.asReadableString(testListHash));
	}

	public void clearRankingResult(String listId) throws StorageException {
		delegate.removeValue(listId);
	}

	/**
	 * Appends tests to the list's end and updates ranks and prefix durations. This algorithm keeps track of the total
	 * test duration and the current maximum test ranking in linear time. It also calculates
	 * {@link TestListDeltaSummary#testListHash} for the complete list in linear time.
	 * <p>
	 * Tests that are already contained in the list are not appended again. The appended tests get previously unused
	 * ranks starting at the current maximum rank + 1.
	 */
	public TestListDeltaSummary appendToList(String prioritizedTestListId, Collection<SelectedTest> toAppend) throws StorageException {
		// One pass over the stored list and one over the new tests, so the count, duration and
		// hash cover the whole list.
		int suiteTestCount = 0;
		long suiteDurationMs = 0L;
		int addedTests = 0;
		StreamingXXHash64 testListHash = XXHashUtils.streamingHash64();
		// LinkedHashSet keeps the caller's order and drops duplicates; equality uses path and
		// partition only, so a test already stored is skipped.
		Set<SelectedTest> remaining = new LinkedHashSet<>(toAppend);
		ArrayList<SelectedTest> containedTests = new ArrayList<>(getTestList(prioritizedTestListId));
		int maxTestRankingNumber = 0;
		for (SelectedTest test : containedTests) {
			remaining.remove(test);
			// Ranks can have gaps, so new ranks follow the largest stored rank, not the list size.
			// Example: ranks 1, 2, 5 give next ranks 6, 7.
			maxTestRankingNumber = Math.max(maxTestRankingNumber, test.rank());
			suiteTestCount++;
			suiteDurationMs += test.durationInMs();
			updateHashWithTestAtPosition(testListHash, test);
		}
		for (SelectedTest test: remaining) {
			addedTests++;
			suiteTestCount++;
			suiteDurationMs += test.durationInMs();
			maxTestRankingNumber++;
			// copy of the test with the newly assigned ranking and the suite duration up to this test
			containedTests.add(new SelectedTest(test.uniformPath(), test.partition(), test.durationInMs(), maxTestRankingNumber,
					suiteDurationMs, 0, 0));
			// The hash uses the incoming test, whose rank is its old one, not the newly assigned
			// rank.
			updateHashWithTestAtPosition(testListHash, test);
		}
		this.delegate.setValue(prioritizedTestListId, containedTests);
		return new TestListDeltaSummary(suiteTestCount, addedTests, 0, suiteDurationMs, XXHashUtils.asReadableString(testListHash));
	}

	// Hash input is path, partition and rank in this order; a null partition is hashed as an empty
	// string.
	private static void updateHashWithTestAtPosition(StreamingXXHash64 testListHash, SelectedTest test) {
		XXHashUtils.updateHash(testListHash, test.uniformPath().toString());
		XXHashUtils.updateHash(testListHash, StringUtils.emptyIfNull(test.partition()));
		XXHashUtils.updateHash(testListHash, Integer.toString(test.rank()));
	}

	public StorageIterator<SelectedTest, StorageException> listIterator(String listId) throws StorageException {
		return StorageIterators.asStorageIterator(getTestList(listId));
	}

	/** Returns the tests of the list with the given id as a stream, in list order. */
	public IStreamWithException<SelectedTest, StorageException> getTestListStream(String listId)
			throws StorageException {
		return IStreamWithException.of(
				IStreamSource.ofIterable(getTestList(listId), StorageException.class));
	}
}
