package com.melnevo.index.blacklisting;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Index containing flags for blacklisted findings that does not care about branches. */
@Index(name = BranchAgnosticFindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.CROSS_PROJECT_MOUNTABLE }, valueClasses = FindingBlacklistInfo.class)
public class BranchAgnosticFindingBlacklistIndex extends IndexBase implements IProjectIndex, IMountableStorageIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "x-finding-blacklist";

	/** Constructor. */
	public BranchAgnosticFindingBlacklistIndex(IStore store) {
		super(store);
	}

	/**
	 * Store the given blacklist info for the given finding ID, if there is no existing blacklisting for the finding ID
	 * or if the new blacklisting is newer.
	 */
	public void setIfNewer(FindingBlacklistInfo blacklistInfo) throws StorageException {
		// The last-writer-wins rule relies on timestamps. An equal timestamp counts as not newer
		// and leaves the stored entry untouched.
		FindingBlacklistInfo existingInfo = getExistingBlacklistInfo(blacklistInfo.getFindingId());
		if (existingInfo == null || existingInfo.getTimestamp() < blacklistInfo.getTimestamp()) {
			store.putWithString(blacklistInfo.getFindingId(), StorageUtils.serialize(blacklistInfo));
		}
	}

	/** Stores each of the given blacklist infos by {@link #setIfNewer(FindingBlacklistInfo)}. */
	public void setIfNewer(PairList<String, FindingBlacklistInfo> blacklistInfos) throws StorageException {
		for (FindingBlacklistInfo blacklistInfo : blacklistInfos.getSecondList()) {
			setIfNewer(blacklistInfo);
		}
	}

	/**
	 * Remove the given finding ID from the blacklist if there is no existing blacklisting for the finding ID or if the
	 * removal of the blacklisting is newer.
	 */
	public void removeIfNewer(String findingId, long timestamp) throws StorageException {
		FindingBlacklistInfo existingInfo = getExistingBlacklistInfo(findingId);
		// Removal follows the same timestamp rule as setIfNewer. An older removal must not delete
		// a blacklisting made later on another branch.
		if (existingInfo == null || existingInfo.getTimestamp() < timestamp) {
			store.removeWithString(findingId);
		}
	}

	/**
	 * Removes each of the given finding IDs, with the timestamp of its removal, by
	 * {@link #removeIfNewer(String, long)}.
	 */
	public void removeIfNewer(PairList<String, Long> findingIdsAndTimestamps) throws StorageException {
		for (int i = 0; i < findingIdsAndTimestamps.size(); i++) {
			removeIfNewer(findingIdsAndTimestamps.getFirst(i), findingIdsAndTimestamps.getSecond(i));
		}
	}

	/** Get the {@link FindingBlacklistInfo} for the given finding ID. */
	private FindingBlacklistInfo getExistingBlacklistInfo(String findingId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(findingId));
	}

	/** Get the existing {@link FindingBlacklistInfo}s for the given finding IDs. */
	public List<FindingBlacklistInfo> getExistingBlacklistInfos(List<String> findingIds) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(findingIds));
	}

	/** Get the full list of {@link FindingBlacklistInfo}s in this index. */
	public List<FindingBlacklistInfo> getAllExistingBlacklistInfos() throws StorageException {
		// An empty prefix matches every key, so this reads the whole index.
		return StorageUtils.deserializeValues(store.getEntriesStartingWith("").getSecondList());
	}

	/**
	 * Obtains a lock on the store with the given suffix.
	 * 
	 * @return a lock which has to be unlocked.
	 */
	public Lock obtainStoreLock(String keySuffix) {
		return store.obtainLock(keySuffix);
	}

}
