package com.melnevo.index.testimpact;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Temporary index for SAP test infos.
 */
@Index(name = TemporarySapTestInfoIndex.INDEX_NAME)
public class TemporarySapTestInfoIndex implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "sap-tests";

	/**
	 * Separates user, project id and start timestamp in keys; a user name containing this sequence
	 * would make key prefixes ambiguous.
	 */
	private static final String KEY_SEPARATOR = "#!#";

	private final ValueIndex<ManualSapTestInfo> delegate;

	/** Constructor. */
	public TemporarySapTestInfoIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Removes the test info with the given key */
	public void removeTestInfo(String testKey) throws StorageException {
		delegate.removeValue(testKey);
	}

	/**
	 * Returns a list of {@link ManualSapTestInfo}s that are ready to be fetched
	 * ({@link ManualSapTestInfo#isReadyToBeFetched()}).
	 */
	public List<ManualSapTestInfo> getTestsToBeFetched() throws StorageException {
		return getAllTestsByPredicate(ManualSapTestInfo::isReadyToBeFetched);
	}

	/**
	 * Updates the test execution in the database with the metadata of the provided {@link ManualSapTestInfo}.
	 * 
	 * @return the merged {@link ManualSapTestInfo} object
	 */
	public ManualSapTestInfo update(ManualSapTestInfo testInfoWithNewMetadata, boolean paused,
			boolean readyToFetch) throws StorageException {
		// The prefix covers user and project only, so every unfinished run of that user in that
		// project matches regardless of its start timestamp.
		List<ManualSapTestInfo> entriesForUserAndProject = getUnfinishedTestsStartingWith(
				makeKeyPrefix(testInfoWithNewMetadata));
		// Both checks rely on the invariant that a user has at most one unfinished execution per
		// project; an empty or multi-entry result fails here before any state is changed.
		CCSMAssert.isFalse(entriesForUserAndProject.size() == 0,
				"Currently no SAP test execution for this user and project running.");
		CCSMAssert.isTrue(entriesForUserAndProject.size() == 1,
				"Inconsistent index state. Should only hold one SAP test execution per user and project.");

		ManualSapTestInfo testInfo = entriesForUserAndProject.get(0);
		// The merge happens on the stored entry, so fields it keeps (such as the start timestamp
		// in its key) come from the stored entry rather than from the argument.
		testInfo.update(testInfoWithNewMetadata);

		if (readyToFetch) {
			// Ending runs before the pause/resume decision, so a call with readyToFetch and not
			// paused still resumes the timer after ending.
			testInfo.setAsEnded();
		}

		if (paused) {
			testInfo.pauseTimer();
		} else {
			testInfo.resumeTimer();
		}

		// Written back under the stored entry's own key, which overwrites the existing record
		// instead of creating a second one.
		delegate.setValue(testInfo.makeKey(), testInfo);
		return testInfo;
	}

	/**
	 * Removes old reports from the Index.
	 */
	public void removeOldAndIntegratedReports() throws StorageException {
		// Only entries that report themselves as old are removed; each is removed by the key
		// rebuilt from its fields, so that must match the key it was stored under.
		for (ManualSapTestInfo testEntry : getAllTestsByPredicate(ManualSapTestInfo::isOld)) {
			delegate.removeValue(testEntry.makeKey());
		}
	}

	/** Loads all unfinished test executions whose keys start with the given prefix */
	public List<ManualSapTestInfo> getUnfinishedTestsStartingWith(String keyPrefix) throws StorageException {
		// Prefix matching is plain string matching: prefix "u#!#1" also matches keys of project
		// "12" for user "u", because no separator is appended.
		return CollectionUtils
				.filter(delegate.getEntriesStartingWith(keyPrefix).getSecondList(), ManualSapTestInfo::isUnfinished);
	}

	private List<ManualSapTestInfo> getAllTestsByPredicate(Predicate<? super ManualSapTestInfo> filter)
			throws StorageException {
		// Loads every entry of the index before filtering, so cost grows with the whole index
		// size.
		return CollectionUtils.filter(delegate.getAllEntries().getSecondList(), filter);
	}

	/** Creates the key prefix (user and project) of a test info */
	public static String makeKeyPrefix(ManualSapTestInfo testInfo) {
		return new StringJoiner(KEY_SEPARATOR).add(testInfo.getExecutingUser())
				.add(testInfo.getProjectId().toString()).toString();
	}

	/** Creates the given key of a test info under which it will be saved */
	public static String makeKey(ManualSapTestInfo testInfo) {
		// Example: user "alice", project 7, start 1000 gives "alice#!#7#!#1000"; the prefix is
		// "alice#!#7".
		return new StringJoiner(KEY_SEPARATOR).add(makeKeyPrefix(testInfo))
				.add(Long.toString(testInfo.getStartTimestamp())).toString();
	}

	/**
	 * Stores the given test info under its key. Overwrites if the key already exists.
	 */
	public void setTestInfo(ManualSapTestInfo sapTestInfo) throws StorageException {
		// Uses the info's own key, so two infos with equal user, project and start timestamp
		// replace each other.
		delegate.setValue(sapTestInfo.makeKey(), sapTestInfo);
	}

	/**
	 * Returns the {@link ManualSapTestInfo} stored under the given key.
	 */
	public @Nullable ManualSapTestInfo getTestInfo(String testKey) throws StorageException {
		return delegate.getValue(testKey);
	}

	/** Returns a list of key/test info pairs whose keys start with the given prefix */
	public PairList<String, ManualSapTestInfo> getTestInfosWithKeyPrefix(
			String keyPrefix) throws StorageException {
		return delegate.getEntriesStartingWith(keyPrefix);
	}

	/** Removes the key/value mappings for the given keys */
	public void removeValues(List<String> testKeys) throws StorageException {
		delegate.removeValues(testKeys);
	}

	/**
	 * @return An unmodifiable list containing the current test infos.
	 */
	public UnmodifiableList<ManualSapTestInfo> getAllTestInfos() throws StorageException{
		return delegate.getAllEntries().getSecondList();
	}
}
