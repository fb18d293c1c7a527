/*
 * Keeps a running total per usage name, stored as a long encoded in a byte array. updateUsages
 * adds increments to the stored totals, and getUsageData decodes every stored entry into a map.
 */
package com.melnevo.core.ai;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Index to track the number of calls to an AI engine. */
@Index(name = AiEngineUsageIndex.NAME, valueClasses = Long.class)
public class AiEngineUsageIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String NAME = "ai-engine-usage";

	/** Constructor. */
	public AiEngineUsageIndex(IStore store) {
		super(store);
	}

	/** Increases the values for the given names by the provided amounts. */
	public void updateUsages(PairList<String, Long> namesAndValues) throws StorageException {
		// The read, add and write happen under one store lock, so two callers taking the same lock
		// cannot both read the old total and overwrite each other's increment.
		store.performWithLock(() -> {
			List<byte[]> currentValues = this.store.getWithStrings(namesAndValues.extractFirstList());
			this.store.putWithStrings(calculateUpdatedValues(namesAndValues, currentValues));
		}, "update-lock");
	}

	/**
	 * The stored values are paired with the names by position, so entry i of currentValues belongs
	 * to name i.
	 */
	private static PairList<String, byte[]> calculateUpdatedValues(PairList<String, Long> namesAndValues,
			List<byte[]> currentValues) {
		PairList<String, byte[]> result = new PairList<>(namesAndValues.size());
		for (int i = 0; i < namesAndValues.size(); i++) {
			long newValue = namesAndValues.getSecond(i);
			// A null entry means the name has no stored total yet, so the increment alone becomes
			// the value: stored 7 plus 3 gives 10, while a missing name plus 3 gives 3.
			if (currentValues.get(i) != null) {
				newValue += ByteArrayUtils.byteArrayToLong(currentValues.get(i));
			}
			result.add(namesAndValues.getFirst(i), ByteArrayUtils.longToByteArray(newValue));
		}
		return result;

	}

	/** Returns all usage data names and their values. */
	public Map<String, Long> getUsageData() throws StorageException {
		return StorageUtils.listStringKeysAndValues(store).mapSecond(
				value -> ByteArrayUtils.byteArrayToLong((byte[]) value)).toMap();
	}
}
