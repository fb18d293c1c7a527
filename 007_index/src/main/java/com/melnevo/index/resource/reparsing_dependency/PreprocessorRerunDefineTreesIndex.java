/*
 * Stores one serialized define tree per file in a branched store, keyed by the file's abbreviated
 * uniform path. Writes, reads and removals each load the store's abbreviator first and turn paths
 * into byte keys, so a path maps to the same key in all three operations. Reads return only the
 * paths that had a stored value.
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
 * Stores, for each file, a tree of all the "#define" statements that were available while reading the file. The tree
 * is stored as a string.
 */
@Index(name = PreprocessorRerunDefineTreesIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { PreprocessorRerunDefineTreesIndex.DefineTree.class })
public class PreprocessorRerunDefineTreesIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "preprocessor-rerun-relevant-define-trees";

	public PreprocessorRerunDefineTreesIndex(IStore store) {
		super(store, false);
	}

	/** Stores the given updated trees for later use. */
	public void putUpdatedDefineTrees(Map<String, DefineTree> defineTreesPerUniformPath) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		// Abbreviating the whole key set at once gives a lookup map from each path to its
		// abbreviation, which the loop below uses to build every key.
		Map<String, StorageAbbreviation> uniformPathAbbreviationMap = abbreviator.abbreviateAsMap(defineTreesPerUniformPath.keySet());
		PairList<byte[], byte[]> serializedData = new PairList<>();
		for (Map.Entry<String, DefineTree> entry : defineTreesPerUniformPath.entrySet()) {
			byte[] key = uniformPathAbbreviationMap.get(entry.getKey()).toByteArray();
			serializedData.add(key, StorageUtils.serialize(entry.getValue()));
		}
		// All key/value pairs are written in a single put call.
		store.put(serializedData);
	}

	public Map<String, DefineTree> getDefineTrees(List<String> uniformPaths) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		// Key order follows uniformPaths, so the i-th value read back belongs to the i-th path.
		List<byte[]> abbreviatedPaths = CollectionUtils.map(abbreviator.abbreviateAll(uniformPaths), StorageAbbreviation::toByteArray);
		// Values come back in key order, and null entries are skipped below. For example, paths
		// [a, b] where only a is stored give values [treeA, null], so the result is {a=treeA}.
		List<DefineTree> values = StorageUtils.deserializeValues(store.get(abbreviatedPaths));
		Map<String, DefineTree> defineTrees = new HashMap<>();
		for (int i = 0; i < values.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			if (values.get(i) != null) {
				defineTrees.put(uniformPath, values.get(i));
			}
		}
		return defineTrees;
	}

	private IStorageAbbreviator loadAbbreviator() {
		// The abbreviator is fetched from the store on each call rather than cached in a field.
		return store.getCapability(IAbbreviationStoreCapability.class).get().abbreviator();
	}

	public void remove(List<String> deletedUniformPaths) throws StorageException {
		IStorageAbbreviator abbreviator = loadAbbreviator();
		List<byte[]> abbreviatedPaths = CollectionUtils.map(abbreviator.abbreviateAll(deletedUniformPaths), StorageAbbreviation::toByteArray);
		// Keys are built the same way as in the put and get methods, so the matching entries are
		// removed in one call.
		store.remove(abbreviatedPaths);
	}

	/**
	 * The DefineTree contains, for an input file, the tree of "#define" statements that were active when the file was
	 * being read for preprocessor evaluation.
	 */
	@IndexValueClass(containedInBackup = false)
	public record DefineTree(String defineTree) implements Serializable {

		private static final long serialVersionUID = 1L;

	}

}
