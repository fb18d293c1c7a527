package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Saves the {@link IExtractedValue}s of all Check Framework
 * {@link IGlobalExtractionPhase}s into an index keyed by value, meaning that
 * entries are grouped by values instead of uniform paths. Detailed
 * documentation can be found in {@link CheckPhaseResultIndexBase}
 */
@Index(name = InvertedCheckPhaseResultIndex.NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { CheckPhaseResultIndexBase.RawExtractedValue.class })
public class InvertedCheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** Index name */
	public static final String NAME = "inv-check-phase-results";

	/** Standard constructor */
	public InvertedCheckPhaseResultIndex(IStore store) {
		super(store);
	}

	@Override
	protected boolean abbreviateKeyPart() {
		// In this inverted index the key part is a plain value rather than a uniform path, and it
		// is stored without abbreviation.
		return false;
	}

	/** Returns the extracted values of the given phase for the given value. */
	public <D extends Serializable> List<IExtractedValue<D>> getValuesCached(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String value) throws StorageException {

		return getValuesCachedInternal(phaseClass, value);
	}

	/** Returns all keys stored for the given phase. */
	public List<String> getAllKeysCached(Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass)
			throws StorageException {

		return getKeysCachedInternal(phaseClass);
	}

	/**
	 * Returns the raw extracted values for each of the given plain values of the
	 * given phase. Plain values without entries yield an empty list.
	 */
	public List<List<RawExtractedValue<?>>> getRawValues(String phase, List<String> plainValues,
			Class<? extends IGlobalExtractionPhase<?, ?>> contextClass) throws StorageException {

		int phaseId = getPhaseId(phase);

		// All keys are read in one batch; the returned list is assumed to be aligned with
		// plainValues by index.
		List<byte[]> values = store.get(CollectionUtils.map(plainValues,
				plain -> makeKeyForValue(phaseId, plain)));

		List<List<RawExtractedValue<?>>> result = new ArrayList<>();
		for (int i = 0; i < plainValues.size(); i++) {
			String plainValue = plainValues.get(i);
			// A missing key yields an empty list, so the result always has one entry per plain
			// value.
			if (values.get(i) == null) {
				result.add(new ArrayList<>());
			} else {
				result.add(deserializeValueList(values.get(i), plainValue, contextClass));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString, D additionalInformation) {
		// The arguments are swapped because here the key holds the value and the stored string is
		// the uniform path.
		return new RawExtractedValue<>(firstString, pathOrValue, additionalInformation);
	}

	/**
	 * <p>
	 * Inserts pre-computed {@link RawExtractedValue}s into the index.
	 * </p>
	 *
	 * @throws StorageException
	 *             if a value can't be written to the global storage
	 */
	public void insertRawValues(String phase, Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue)
			throws StorageException {

		int phaseId = getPhaseId(phase);

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<RawExtractedValue<?>>> entry : rawValuesListByPlainValue
				.entrySet()) {
			// Each plain value becomes one key holding the whole serialized list of its entries,
			// each stored as uniform path plus additional information.
			keysValues.add(makeKeyForValue(phaseId, entry.getKey()),
					serializeValueList(entry.getValue(), RawExtractedValue::getUniformPath,
							RawExtractedValue::getAdditionalInformation));

		}

		// Keys that already exist are overwritten, so a given list replaces earlier entries for
		// that value instead of being appended to them.
		store.put(keysValues);
	}

}
