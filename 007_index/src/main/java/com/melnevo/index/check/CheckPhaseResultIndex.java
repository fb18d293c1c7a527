package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;

/**
 * Each row is: Key(byte[](checkPhase, uniformPath))->Value(byte[](List&lt;IExtractedValue&lt;?&gt;&gt;))
 * The key starts with the check phase.
 */
@Index(name = CheckPhaseResultIndex.NAME, options = {EStorageOption.COMPRESSED,
        EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS}, valueClasses = {IExtractedValue.class})
public class CheckPhaseResultIndex extends CheckPhaseResultIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "check-phase-results";

    // Shares storage and the serialization helpers with the base class. Index keys are built from
    // abbreviated phase names and uniform paths.
    public CheckPhaseResultIndex(IStore store) {
        super(store);
    }

    // Causes the uniform path part of the key to be abbreviated through the store's abbreviator as
    // well.
    @Override
    protected boolean abbreviateKeyPart() {
        return true;
    }

    /**
     * Removes all results of the given phases on the given paths.
     */
    public void remove(List<String> uniformPaths, List<Class<? extends IGlobalExtractionPhase<?, ?>>> phases) throws StorageException {

        // First build an abbreviation map for all relevant phase names and uniformPaths,
        // such that we can determine all relevant (abbreviated) index-keys
        Set<String> allRelevantStringsForIndexKeys = new HashSet<>(uniformPaths);
        // Phase class names must be in the abbreviation map, because each key starts with the
        // abbreviated phase.
        phases.forEach(phase -> allRelevantStringsForIndexKeys.add(phase.getName()));
        // The map must cover every string used in the keys. A missing entry would make the int
        // unboxing below fail.
        Map<String, Integer> indexKeyAbbreviationMap = store.getAbbreviator()
                .buildAbbreviationMap(allRelevantStringsForIndexKeys);

        // Build the index keys all the given uniformPaths for each phase
        List<byte[]> indexKeys = new ArrayList<>();
        for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : phases) {
            // Every combination of phase and path gets a key, so the number of removed keys is
            // phases × paths. For example, 2 phases and 3 paths give 6 keys, even if some of them
            // were never stored.
            int abbreviatedPhaseName = indexKeyAbbreviationMap.get(phase.getName());
            for (String uniformPath : uniformPaths)
                indexKeys.add(makeKeyForUniformPath(abbreviatedPhaseName, uniformPath, indexKeyAbbreviationMap));
        }
        store.remove(indexKeys);
    }

    /**
     * Stores all extracted values in the index.
     *
     * @param extractedValues the extracted values. The map key is the extracting phase.
     */
    public void storeValues(Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues)
            throws StorageException {

        // First we compute the abbreviation map for the serialization of all the Keys of this resultsMap
        Set<String> allRelevantStringsForIndexKeys = new HashSet<>();
        for (Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> entry :
                extractedValues.entrySet()) {
            allRelevantStringsForIndexKeys.add(entry.getKey().getName()); // class name of the IGlobalExtractionPhase
            // The uniform paths are added as well, because they are abbreviated inside the key
            // too.
            allRelevantStringsForIndexKeys.addAll(entry.getValue().extractFirstList()); // all uniformPaths
        }
        Map<String, Integer> indexKeyAbbreviationMap = store.getAbbreviator()
                .buildAbbreviationMap(allRelevantStringsForIndexKeys);

        // Now we serialize the list of values for each uniformPath for each IGlobalExtractionPhase into one
        // byte-array.
        PairList<byte[], byte[]> serializedResults = new PairList<>();
        for (Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> entry :
                extractedValues.entrySet()) {
            String phaseName = entry.getKey().getName(); // class name of the IGlobalExtractionPhase
            int abbreviatedPhaseName = indexKeyAbbreviationMap.get(phaseName);
            for (Pair<String, List<? extends IExtractedValue<?>>> pair : entry.getValue()) {
                String uniformPath = pair.getFirst();
                List<? extends IExtractedValue<?>> values = pair.getSecond();
                // Each path's whole value list becomes one stored value, replacing any earlier
                // list for that phase and path.
                byte[] serializedList = serializeCheckPhaseResultValues(values, phaseName, uniformPath);

                byte[] indexKey = makeKeyForUniformPath(abbreviatedPhaseName, uniformPath, indexKeyAbbreviationMap);
                serializedResults.add(indexKey, serializedList);
            }
        }

        // All results are written in a single batch put.
        store.put(serializedResults);
    }

    /**
     * Serializes the values.
     *
     * @throws StorageException On arguments that cannot be serialized.
     */
    private byte[] serializeCheckPhaseResultValues(List<? extends IExtractedValue<?>> values, String phaseName,
                                                   String uniformPath) throws StorageException {
        try {
            return serializeValueList(values, IExtractedValue::getValue, IExtractedValue::getAdditionalInformation);
        } catch (OutOfMemoryError e) {
            // The error is replaced with one that names the phase and path, and the original is
            // kept as suppressed so its trace is not lost.
            OutOfMemoryError newError = new OutOfMemoryError(
                    "OOM while serializing check-phase result from " + phaseName + " on " + uniformPath);
            newError.addSuppressed(e);
            throw newError;
        } catch (StorageException e) {
            throw new StorageException(
                    "Exception while serializing check-phase result from " + phaseName + " on " + uniformPath, e);
        }
    }

    /**
     * @return The deserialized raw values stored for the given phase on the given uniform paths. Paths without
     *     stored values contribute no values.
     */
    public List<CheckPhaseResultIndexBase.RawExtractedValue<?>> getRawValues(String phase, List<String> uniformPaths, Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass) throws StorageException {

        //Build  abbreviation map
        Set<String> abbreviationKeySet = new HashSet<>(uniformPaths);
        abbreviationKeySet.add(phase);
        Map<String, Integer> indexKeyAbbreviationMap = store.getAbbreviator()
                .buildAbbreviationMap(abbreviationKeySet);

        // The phase passed in must match the class name used at storage time, or no keys will
        // match.
        int abbreviatePhase = indexKeyAbbreviationMap.get(phase);

        //Get values
        List<byte[]> retrievedValues = store.get(CollectionUtils.map(uniformPaths, index ->
                makeKeyForUniformPath(abbreviatePhase, index, indexKeyAbbreviationMap)));

        //Deserialize values
        List<CheckPhaseResultIndexBase.RawExtractedValue<?>> extractedValues = new ArrayList<>();
        // The store returns results in key order, so index i matches uniformPaths.get(i). A null
        // entry means nothing was stored for that path.
        for (int i = 0; i < uniformPaths.size(); ++i) {
            String pathOrId = uniformPaths.get(i);

            if (retrievedValues.get(i) != null) {
                extractedValues.addAll(deserializeValueList(retrievedValues.get(i), pathOrId, phaseClass));
            }
        }

        return extractedValues;
    }

    @TestOnly
    public List<byte[]> getAllKeysForTesting() throws StorageException {
        // Range queries are switched on for this store to allow listing all keys, and they are not
        // switched off again.
        store.setAllowRangeQueries(true);

        return StorageUtils.listKeys(store);
    }

    @Override
    protected <D extends Serializable> CheckPhaseResultIndexBase.RawExtractedValue<D> createRawExtractedValue(String pathOrValue, String valueOrPath, D additionalInformation) {
        return new CheckPhaseResultIndexBase.RawExtractedValue<>(pathOrValue, valueOrPath, additionalInformation);
    }

    /**
     * Retrieves the values of the given phase on the given path from the cache.
     */
    public <D extends Serializable> List<IExtractedValue<D>> getValuesCached(
            Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String uniformPath) throws StorageException {
        // The type parameter D is not checked here. Callers must request the type that the phase
        // actually stored.
        return getValuesCachedInternal(phaseClass, uniformPath);
    }
}
