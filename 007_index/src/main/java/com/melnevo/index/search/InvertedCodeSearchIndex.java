package com.melnevo.index.search;

import com.melnevo.core.analysis.KeyDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides an inverted search index for tokens (mapping a token string to a list of all tokens with that text in the
 * code search index).
 * <p>
 * In addition, this index is also used to hold a copy of the original data in the CodeSearchIndex.
 */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.ABBREVIATE_STRINGS },
		valueClasses = { SearchToken.class })
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "code-search-inverted";

	/**
	 * The data prefix to use for adding data into the old tokens index.
	 */
	private static final byte[] OLD_DATA_PREFIX = new byte[] { (byte) 'o' };

	/** This data prefix is used to store the inverted index */
	private static final byte[] INVERTED_DATA_PREFIX = new byte[] { (byte) 'i' };

	/** Constructor */
	public InvertedCodeSearchIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the copied old tokens for the requested sources.
	 */
	public List<SearchToken> getOldTokensBySource(Collection<SearchSource> sources)
			throws StorageException {
		return CodeSearchIndex.getTokensBySource(sources, store, OLD_DATA_PREFIX, store.getAbbreviator());
	}

	/**
	 * Updates the old tokens based on a new version of the code search delta. This requires retrieving the updated data
	 * from the code search index and updating the copy here.
	 */
	public void updateOldTokens(CodeSearchIndex codeSearchIndex, KeyDelta codeSearchDelta) throws StorageException {
		// Old copies are stored under the code search key prefixed with the old data prefix;
		// deleted keys remove those copies.
		if (!codeSearchDelta.getDeletedKeys().isEmpty()) {
			store.remove(
					CollectionUtils.map(codeSearchDelta.getDeletedKeys(),
							key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key.getBytes())));
		}
		if (!codeSearchDelta.getAddedOrChangedKeys().isEmpty()) {
			List<byte[]> rawKeys = CollectionUtils.map(codeSearchDelta.getAddedOrChangedKeys(),
					ByteArrayWrapper::getBytes);
			// Raw values are copied unchanged, so both indexes must use the same serialization;
			// keys and data are zipped by position.
			List<byte[]> rawData = codeSearchIndex.getRawData(rawKeys);
			store.put(PairList.zip(
					CollectionUtils.map(rawKeys, key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key)),
					rawData));
		}
	}

	/**
	 * Returns the token lists mapped to each of the given token text keys.
	 */
	public List<List<SearchToken>> getTokensByText(List<String> tokenTexts) throws StorageException {
		List<byte[]> values = store.get(
				CollectionUtils.map(tokenTexts, text -> makeInvertedDataKey(text.toLowerCase())));
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		return CollectionUtils.map(values, value -> CodeSearchIndex.deserializeTokens(value, null, abbreviator));
	}

	/**
	 * Updates the mapping of the given token strings (from the first list) to token lists (from the second list).
	 * If a token key should be removed, it must be passed with a {@code null} or empty token list.
	 */
	public void updateInvertedTokens(List<String> tokenTexts, List<List<SearchToken>> tokenLists)
			throws StorageException {
		// Texts and lists are paired by index, so both lists must have the same size.
		CCSMAssert.isTrue(tokenTexts.size() == tokenLists.size(), "Both input list must have same number of elements!");
		List<byte[]> keysToRemove = new ArrayList<>();
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < tokenTexts.size(); i++) {
			byte[] key = makeInvertedDataKey(tokenTexts.get(i));
			// A null or empty list deletes the key instead of storing an empty value.
			if (CollectionUtils.isNullOrEmpty(tokenLists.get(i))) {
				keysToRemove.add(key);
			} else {
				keysValues.add(key, CodeSearchIndex.serializeTokens(tokenLists.get(i), store.getAbbreviator()));
			}
		}
		if (!keysToRemove.isEmpty()) {
			store.remove(keysToRemove);
		}
		if (!keysValues.isEmpty()) {
			store.put(keysValues);
		}
	}

	/**
	 * Returns the byte key under which we store the inverted data for the token whose text is given.
	 */
	private static byte[] makeInvertedDataKey(String tokenText) {
		return ByteArrayUtils.concat(INVERTED_DATA_PREFIX, StringUtils.stringToBytes(tokenText));
	}

	/**
	 * Looks up the first token of each inverted entry whose text starts with the given prefix. This does not perform
	 * any tokenization, etc on the prefix.
	 */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxResults) throws StorageException {
		// Range queries must be enabled on the store before listing keys by prefix.
		store.setAllowRangeQueries(true);
		List<byte[]> keys = StorageUtils.listKeysStartingWith(makeInvertedDataKey(prefix), store);
		// A maxResults of zero or less means no limit.
		if ((maxResults > 0) && (keys.size() > maxResults)) {
			keys = keys.subList(0, maxResults);
		}
		List<byte[]> values = store.get(keys);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();

		return CollectionUtils.map(values,
				value -> CodeSearchIndex.deserializeTokens(value, null, abbreviator).get(0));
	}

}
