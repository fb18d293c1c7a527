package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.KeyDelta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IStorageKeyTranslatingIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Branched index containing the {@link FindingBlacklistInfo}s of blacklisted findings, keyed by finding ID.
 */
@Index(name = "finding-blacklist", options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { FindingBlacklistInfo.class })
public class FindingBlacklistIndex implements IProjectIndex, IChangeTrackingIndex, IStorageKeyTranslatingIndex {

	/** Delegate. */
	private final LastChangeTrackingValueIndex<FindingBlacklistInfo> delegate;

	public FindingBlacklistIndex(IStore store) {
		// The delegate tracks the last change time, which getLastChangeTimestamp exposes for
		// change detection.
		this.delegate = new LastChangeTrackingValueIndex<>(store);
	}

	/** Gets the IDs of all blacklisted findings. */
	public List<String> getAllFindingIds() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Gets the blacklist info for a single finding ID. */
	public FindingBlacklistInfo getBlacklistInfo(String findingId) throws StorageException {
		return delegate.getValue(findingId);
	}

	/**
	 * Gets the blacklist info for finding IDs.
	 */
	public List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingIds) throws StorageException {
		return delegate.getValues(findingIds);
	}

	/**
	 * Sets or updates the blacklist entries for a set of findings.
	 */
	public void setBlacklistInfos(PairList<String, FindingBlacklistInfo> blackListInfos) throws StorageException {
		delegate.setValues(blackListInfos);
	}

	/** Returns a map which contains all blacklisted finding IDs as keys and their blacklist info as values. */
	public Map<String, FindingBlacklistInfo> getAllBlacklistInfos() throws StorageException {
		return delegate.getAllEntries().toMap();
	}

	/** Removes the blacklisting for the given finding ID. */
	public void removeFromBlacklist(String findingId) throws StorageException {
		delegate.removeValue(findingId);
	}

	/** Removes the blacklisting for the given finding IDs. */
	public void removeFromBlacklist(List<String> findingIds) throws StorageException {
		delegate.removeValues(findingIds);
	}

	/**
	 * Sets or merges the blacklist entries for a set of findings.
	 *
	 * <p>
	 * This operation does not overwrite existing blacklists by default but leaves it up to the passed "merge function"
	 * to decide upon.
	 */
	public void setOrMergeBlacklistEntries(PairList<String, FindingBlacklistInfo> blackListInfos,
										   BinaryOperator<FindingBlacklistInfo> mergeFunction) throws StorageException {
		delegate.setOrMergeValues(blackListInfos, mergeFunction);
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		return delegate.resolveToPublicKeys(keys);
	}

	/** Resolves the keys of the given delta to public keys. */
	public KeyDelta resolveDelta(KeyDelta delta) {
		// Added or changed keys and deleted keys are resolved separately, so a finding ID can
		// appear in both sets. BlacklistAwareMetricSynchronizer unites them anyway.
		return new KeyDelta(resolveToPublicKeys(delta.getAddedOrChangedKeys()),
				resolveToPublicKeys(delta.getDeletedKeys()));
	}

}
