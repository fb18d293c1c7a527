package com.melnevo.index.merge_request;

import com.melnevo.index.repository.MergeBaseInfo;

import java.io.Serial;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Caches the {@link MergeBaseInfo} computed for a source and target commit of a merge request, so that later requests
 * (e.g. of the UI) can refer to it by the key returned when it was stored. Entries expire after
 * {@link #RETENTION_PERIOD}.
 */
@Index(name = MergeBaseCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = MergeBaseCacheIndex.CachedMergeBaseInfo.class)
public class MergeBaseCacheIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "merge-base-cache";

	/** How long a cached merge base info is kept. */
	private static final Duration RETENTION_PERIOD = Duration.ofDays(7);

	/** The cached infos by key. */
	private final ValueIndex<CachedMergeBaseInfo> delegate;

	/** Constructor. */
	public MergeBaseCacheIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the merge base info computed for the given source and target commit and returns the key under which it
	 * can be read. The key depends only on the two commits. Expired entries are removed.
	 */
	public String insertMergeParentInfoFor(MergeBaseInfo mergeBaseInfo, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		long now = System.currentTimeMillis();
		removeExpiredEntries(now);
		String key = UUID.nameUUIDFromBytes(
				(sourceCommit.toServiceCallFormat() + "->" + targetCommit.toServiceCallFormat())
						.getBytes(StandardCharsets.UTF_8))
				.toString();
		delegate.setValue(key, new CachedMergeBaseInfo(mergeBaseInfo, now));
		return key;
	}

	/** Returns the merge base info stored under the given key, or empty if there is none or it expired. */
	public Optional<MergeBaseInfo> getValue(String key) throws StorageException {
		CachedMergeBaseInfo cachedInfo = delegate.getValue(key);
		if (cachedInfo == null || isExpired(cachedInfo, System.currentTimeMillis())) {
			return Optional.empty();
		}
		return Optional.of(cachedInfo.mergeBaseInfo());
	}

	private void removeExpiredEntries(long now) throws StorageException {
		PairList<String, CachedMergeBaseInfo> entries = delegate.getAllEntries();
		List<String> expiredKeys = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			if (isExpired(entries.getSecond(i), now)) {
				expiredKeys.add(entries.getFirst(i));
			}
		}
		if (!expiredKeys.isEmpty()) {
			delegate.removeValues(expiredKeys);
		}
	}

	private static boolean isExpired(CachedMergeBaseInfo cachedInfo, long now) {
		return now - cachedInfo.insertionTimestamp() > RETENTION_PERIOD.toMillis();
	}

	/** A cached merge base info together with the time it was stored (milliseconds since 1970). */
	public record CachedMergeBaseInfo(MergeBaseInfo mergeBaseInfo, long insertionTimestamp) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
