package com.melnevo.index.simulink.clones;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the number of coverable blocks for each block in a model plus the sum of all coverable blocks in a model -
 * also referred to as "root count".
 *
 * It is possible to get the total coverable blocks for a list of raw keys.
 */
@Index(name = SimulinkCoverableBlockCountIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = Integer.class)
public class SimulinkCoverableBlockCountIndex extends IndexBase implements IProjectIndex {
	public static final String INDEX_NAME = "simulink-coverable-blocks";

	public SimulinkCoverableBlockCountIndex(IStore store) {
		super(store);
	}

	/** Removes all entries associated with the model keys. */
	public void deleteValuesForModels(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			// The "##" suffix on the prefix keeps model "a" from also deleting the keys of a model
			// named "a2".
			store.removeByPrefix(StringUtils.stringToBytes(uniformPath + "##"));
		}
	}

	public void updateVaues(PairList<String, Integer> rawKeyAndCount) throws StorageException {
		// Values are stored as int byte arrays, which getRootCount and getCountSumForRawKeys
		// decode again.
		store.putWithStrings(rawKeyAndCount.mapSecond(value -> ByteArrayUtils.intToByteArray(value)));
	}

	// The Raw Key takes the form "uniform path of the model##id of the block"
	// e.g. "createSubmap##Subsystem1/Subsystem2"
	static String makeRawKey(String uniformPath, String blockId) {
		return uniformPath + "##" + blockId;
	}

	static String makeRootKey(String uniformPath) {
		// An empty block id gives the key "path##", which all counts of the model use as their
		// common root.
		return makeRawKey(uniformPath, "");
	}

	/**
	 * Extracts the number of coverable blocks inside the model. Returns 0 if the model is not in the index.
	 */
	public int getRootCount(String uniformPath) throws StorageException {
		byte[] value = store.getWithString(makeRootKey(uniformPath));
		// A missing root entry reads as zero, whether the model is not indexed or was deleted.
		if (value == null) {
			return 0;
		}

		return ByteArrayUtils.byteArrayToInt(value);
	}

	/**
	 * Retrieves the sum of all coverable blocks of the given raw keys. The {@link String}s are generated using the
	 * {@link #makeRawKey(String, String)}. Keys without an entry are ignored.
	 */
	public int getCountSumForRawKeys(List<String> rawKeys) throws StorageException {
		List<byte[]> values = store.getWithStrings(rawKeys);
		// A missing key gives a null value, which is dropped rather than counted as zero bytes.
		return values.stream().filter(Objects::nonNull).mapToInt(ByteArrayUtils::byteArrayToInt).sum();
	}
}
