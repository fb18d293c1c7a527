package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the characteristics of the findings of a project, so that a finding seen again (also on another branch or
 * after a change of its code) gets its former id. The index is not branched and holds two kinds of entries:
 * <ul>
 * <li>criterion entries: the key is the {@link EFindingIdentificationCriterion#getKeyPrefix() prefix} of a criterion
 * followed by the MD5 digest of the criterion's value (see {@link #createKey(EFindingIdentificationCriterion, String)}),
 * the value the binary ids ({@value #FINDING_ID_LENGTH} bytes each) of all findings with that value;</li>
 * <li>min-hash entries: the key is the (hex) id of a finding, the value the min-hash of the finding's code.</li>
 * </ul>
 * A criterion key has {@value #CRITERION_KEY_LENGTH} bytes, a finding id twice {@value #FINDING_ID_LENGTH} hex
 * characters, which tells the kinds apart.
 */
@Index(name = FindingIdentificationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class FindingIdentificationIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "finding-identification";

	/** Length of a binary finding id. */
	private static final int FINDING_ID_LENGTH = 16;

	/** Length of the MD5 digest of a criterion value. */
	private static final int DIGEST_LENGTH = 16;

	/** Length of a criterion key: the prefix byte and the digest. */
	private static final int CRITERION_KEY_LENGTH = 1 + DIGEST_LENGTH;

	/** The underlying store. */
	private final IStore store;

	/** Constructor. */
	public FindingIdentificationIndex(IStore store) {
		this.store = store;
	}

	/** Creates the key of the criterion entry for the given criterion and value. */
	public static byte[] createKey(EFindingIdentificationCriterion criterion, String value) {
		byte[] key = Arrays.copyOf(criterion.getKeyPrefix(), CRITERION_KEY_LENGTH);
		System.arraycopy(digest(value), 0, key, 1, DIGEST_LENGTH);
		return key;
	}

	/** Returns the MD5 digest of the given value. */
	private static byte[] digest(String value) {
		try {
			return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is available in every Java runtime", e);
		}
	}

	/**
	 * Returns the (hex) ids of the findings stored for each of the given criterion keys, in their order, with null
	 * for each unknown key.
	 */
	public List<List<String>> getFindingIdsForCriterionValues(List<byte[]> criterionKeys) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (byte[] value : store.get(criterionKeys)) {
			if (value == null) {
				result.add(null);
			} else {
				result.add(CollectionUtils.map(decodeFindingIds(value),
						findingId -> StringUtils.encodeAsHex(findingId.getBytes())));
			}
		}
		return result;
	}

	/**
	 * Adds the given finding ids to the criterion entries of the given keys and returns the number of entries that
	 * were added or changed.
	 */
	public int mergeCharacteristics(SetMap<ByteArrayWrapper, ByteArrayWrapper> findingIdsByKey)
			throws StorageException {
		List<ByteArrayWrapper> keys = new ArrayList<>(findingIdsByKey.getKeys());
		int[] changedEntries = new int[1];
		store.performWithLock(() -> {
			List<byte[]> oldValues = store.get(CollectionUtils.map(keys, ByteArrayWrapper::getBytes));
			PairList<byte[], byte[]> newEntries = new PairList<>();
			for (int i = 0; i < keys.size(); i++) {
				Set<ByteArrayWrapper> findingIds = new HashSet<>();
				if (oldValues.get(i) != null) {
					findingIds.addAll(decodeFindingIds(oldValues.get(i)));
				}
				int oldSize = findingIds.size();
				findingIds.addAll(findingIdsByKey.getCollection(keys.get(i)));
				if (findingIds.size() > oldSize) {
					newEntries.add(keys.get(i).getBytes(), encodeFindingIds(findingIds));
				}
			}
			store.put(newEntries);
			changedEntries[0] = newEntries.size();
		}, INDEX_NAME);
		return changedEntries[0];
	}

	/** Stores the min-hashes of the given findings (by hex id), replacing former ones. */
	public void addOrReplaceFindingMinHash(PairList<String, byte[]> minHashesByFindingId) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		for (int i = 0; i < minHashesByFindingId.size(); i++) {
			entries.add(StringUtils.stringToBytes(minHashesByFindingId.getFirst(i)), minHashesByFindingId.getSecond(i));
		}
		store.put(entries);
	}

	/** Returns the min-hashes of the given findings (by hex id), in their order, with null where none is stored. */
	public List<byte[]> getMinHashesForFindingIds(List<String> findingIds) throws StorageException {
		return store.get(CollectionUtils.map(findingIds, StringUtils::stringToBytes));
	}

	/**
	 * Passes all entries of the index to the given consumers: the criterion entries (key and binary finding ids) to
	 * the first, the min-hash entries (binary finding id and min-hash) to the second.
	 */
	public void listContents(BiConsumer<byte[], Set<ByteArrayWrapper>> criterionEntryConsumer,
			BiConsumer<ByteArrayWrapper, byte[]> minHashEntryConsumer) throws StorageException {
		store.scan(new byte[0], (key, value) -> {
			if (value == null) {
				return;
			}
			if (isCriterionKey(key)) {
				criterionEntryConsumer.accept(key, new HashSet<>(decodeFindingIds(value)));
			} else {
				minHashEntryConsumer.accept(
						new ByteArrayWrapper(StringUtils.decodeFromHex(StringUtils.bytesToString(key))), value);
			}
		});
	}

	/**
	 * Applies the results of a cleanup: replaces the finding ids of the given criterion entries and removes the
	 * entries of the given keys (criterion keys or min-hash keys).
	 */
	public void persistCleanupResults(PairList<byte[], Set<ByteArrayWrapper>> replacedFindingIds,
			List<byte[]> keysToDelete) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		for (int i = 0; i < replacedFindingIds.size(); i++) {
			entries.add(replacedFindingIds.getFirst(i), encodeFindingIds(replacedFindingIds.getSecond(i)));
		}
		store.performWithLock(() -> {
			store.put(entries);
			store.remove(keysToDelete);
		}, INDEX_NAME);
	}

	/** Returns whether the given key is the key of a criterion entry. */
	private static boolean isCriterionKey(byte[] key) {
		return key.length == CRITERION_KEY_LENGTH && EFindingIdentificationCriterion.extractCriterion(key) != null;
	}

	/** Joins the given binary finding ids into one value (sorted, so equal sets give equal values). */
	private static byte[] encodeFindingIds(Collection<ByteArrayWrapper> findingIds) {
		byte[] value = new byte[findingIds.size() * FINDING_ID_LENGTH];
		int offset = 0;
		for (ByteArrayWrapper findingId : new TreeSet<>(findingIds)) {
			System.arraycopy(findingId.getBytes(), 0, value, offset, FINDING_ID_LENGTH);
			offset += FINDING_ID_LENGTH;
		}
		return value;
	}

	/** Splits a value joined by {@link #encodeFindingIds(Collection)} into the binary finding ids. */
	private static List<ByteArrayWrapper> decodeFindingIds(byte[] value) {
		List<ByteArrayWrapper> findingIds = new ArrayList<>();
		for (int offset = 0; offset + FINDING_ID_LENGTH <= value.length; offset += FINDING_ID_LENGTH) {
			findingIds.add(new ByteArrayWrapper(Arrays.copyOfRange(value, offset, offset + FINDING_ID_LENGTH)));
		}
		return findingIds;
	}
}
