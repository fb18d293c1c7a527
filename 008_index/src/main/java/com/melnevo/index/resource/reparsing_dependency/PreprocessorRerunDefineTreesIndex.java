/*
 * Keeps one serialized define tree string per file in a branched project index. Each public method
 * first loads the store's abbreviator and turns uniform paths into abbreviation byte arrays, so
 * writes, reads and removals of the same path hit the same key; values pass through StorageUtils
 * serialization in both directions.
 */
package com.melnevo.index.resource.reparsing_dependency;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the serialized rerun-relevant define tree of a file, indexed by the file's uniform path.
 */
@Index(name = PreprocessorRerunDefineTreesIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = PreprocessorRerunDefineTreesIndex.DefineTree.class)
public class PreprocessorRerunDefineTreesIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "preprocessor-rerun-relevant-define-trees";

	public PreprocessorRerunDefineTreesIndex(IStore store) {
		super(store, false);
	}

	/**
	 * Stores the given define trees, keyed by uniform path.
	 */
	public void putUpdatedDefineTrees(Map<String, DefineTree> defineTreesPerUniformPath) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		// Abbreviating the whole key set up front gives the map used below, and every path being
		// stored has an entry in it.
		Map<String, StorageAbbreviation> uniformPathAbbreviationMap = abbreviator.abbreviateAsMap(defineTreesPerUniformPath.keySet());
		PairList<byte[], byte[]> serializedData = new PairList<>();

		for (Map.Entry<String, DefineTree> entry : defineTreesPerUniformPath.entrySet()) {
			byte[] key = uniformPathAbbreviationMap.get(entry.getKey()).toByteArray();
			serializedData.add(key, StorageUtils.serialize(entry.getValue()));
		}
		// All entries are written in a single put call, after every key and value has been
		// serialized.
		store.put(serializedData);
	}

	/**
	 * Loads the define trees for the given uniform paths. Returns only found entries.
	 */
	public Map<String, DefineTree> getDefineTrees(List<String> uniformPaths) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		List<byte[]> abbreviatedPaths = CollectionUtils.map(abbreviator.abbreviateAll(uniformPaths), StorageAbbreviation::toByteArray);
		// Value i is paired with uniformPaths.get(i) below, so this relies on abbreviateAll and
		// store.get keeping the order and count of the requested paths.
		List<DefineTree> values = StorageUtils.deserializeValues(store.get(abbreviatedPaths));
		Map<String, DefineTree> defineTrees = new HashMap<>();
		for (int i = 0; i < values.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			// A path with nothing stored yields null here and is left out, so the returned map can
			// be smaller than the input; an empty input gives an empty map.
			if (values.get(i) != null) {
				defineTrees.put(uniformPath, values.get(i));
			}
		}
		return defineTrees;
	}

	private IStorageAbbreviator loadAbbreviator() {
		// The abbreviator is fetched again on each call rather than kept in a field.
		return store.getCapability(IAbbreviationStoreCapability.class).get().abbreviator();
	}

	/** Removes entries for the given uniform paths. */
	public void remove(List<String> deletedUniformPaths) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		List<byte[]> abbreviatedPaths = CollectionUtils.map(abbreviator.abbreviateAll(deletedUniformPaths), StorageAbbreviation::toByteArray);
		// Keys are built exactly as in putUpdatedDefineTrees, so these removals match the stored
		// entries.
		store.remove(abbreviatedPaths);
	}

	/**
	 * The serialized define tree of a file.
	 */
	@IndexValueClass
	public record DefineTree(String defineTree) implements Serializable {
		/**
		 * A fixed version id keeps already stored values readable as long as the record's fields
		 * stay the same.
		 */
		private static final long serialVersionUID = 1L;
	}
}
