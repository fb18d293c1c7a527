/*
 * Keeps two key families in one store: a file key per uniform path holding the serialized list of
 * its method identifiers, and a method key per identifier holding the path as bytes. setValues and
 * removeFiles both first read the file keys to drop the method keys of the old identifiers, so
 * method keys left from an earlier file list are removed. Only after that do they write or remove
 * the file keys. Deltas of this index contain both families, and getMethodKeysFromDelta keeps only
 * the method keys.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

@Index(name = MethodIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED}, valueClasses = String.class)
public class MethodIndex extends IndexBase implements IProjectIndex {

	/** Separator between type name and method name. */
	private static final char TYPE_METHOD_SEPARATOR = '.';

	public static final String INDEX_NAME = "methods";

	/**
	 * Prefix for file keys.
	 */
	private static final String FILE_PREFIX = "file:";

	/** Prefix for method keys. */
	private static final String METHOD_PREFIX = "method:";

	public MethodIndex(IStore store) {
		super(store);
	}

	/** Sets the methods for the given uniform paths, replacing the previous mappings of these paths. */
	public void setValues(PairList<String, Collection<String>> uniformPathToMethod) throws StorageException {
		List<String> uniformPaths = uniformPathToMethod.extractFirstList();
		// Must run before the put: identifiers that vanished from a file would otherwise keep
		// their method keys, while the file key itself is simply overwritten.
		removeInverseMappings(uniformPaths);

		PairList<String, byte[]> keysValues = new PairList<>();

		for (int i = 0; i < uniformPathToMethod.size(); ++i) {
			Collection<String> methodIdentifiers = new ArrayList<>(uniformPathToMethod.getSecond(i).size());
			for (String classAndMethodName : uniformPathToMethod.getSecond(i)) {
				// Each identifier is built from the file's path and the class-and-method name.
				methodIdentifiers.add(TaintAnalysisUtils.buildMethodIdentifier(uniformPathToMethod.getFirst(i), classAndMethodName));
			}

			keysValues.add(makeFileKey(uniformPathToMethod.getFirst(i)),
					StorageUtils.serialize(new ArrayList<>(methodIdentifiers)));
			for (String method : methodIdentifiers) {
				// The reverse entry stores the path as bytes, which getFilesForMethods reads back.
				keysValues.add(makeMethodKey(method), StringUtils.stringToBytes(uniformPathToMethod.getFirst(i)));
			}
		}

		// File keys and method keys of all given paths go in one batch write.
		store.putWithStrings(keysValues);
	}

	/**
	 * For each file, delete all of the old elements of the inverse index the file is mapped to
	 */
	private void removeInverseMappings(Collection<String> uniformPaths) throws StorageException {
		Set<String> oldMethods = new HashSet<>();
		// Paths with no stored file key yield null and add nothing.
		for (byte[] value : store.getWithStrings(makeFileKeys(uniformPaths))) {
			if (value != null) {
				oldMethods.addAll(StorageUtils.deserializeStringList(value));
			}
		}
		// Only method keys are removed here; removeFiles deletes the file keys afterwards, and
		// setValues overwrites them.
		store.removeWithStrings(makeMethodKeys(oldMethods));
	}

	public void removeFiles(Collection<String> uniformPaths) throws StorageException {
		// Order matters: the inverse mappings are found by reading the file keys, so those must
		// still exist at this point.
		removeInverseMappings(uniformPaths);
		store.removeWithStrings(makeFileKeys(uniformPaths));
	}

	public List<String> getMethodsForFile(String uniformPath) throws StorageException {
		return StorageUtils.deserializeStringList(store.getWithString(makeFileKey(uniformPath)));
	}

	public List<String> getFilesForMethods(List<String> methods) throws StorageException {
		// Gives one value per method in input order, so callers can match the results by index.
		List<byte[]> values = store.getWithStrings(makeMethodKeys(methods));

		List<String> result = new ArrayList<>();
		for (byte[] value : values) {
			result.add(StringUtils.bytesToString(value));
		}

		return result;
	}

	private static List<String> makeFileKeys(Collection<String> uniformPaths) {
		return StringUtils.prefixAll(uniformPaths, FILE_PREFIX);
	}

	private static String makeFileKey(String uniformPath) {
		return FILE_PREFIX + uniformPath;
	}

	private static List<String> makeMethodKeys(Collection<String> methods) {
		return StringUtils.prefixAll(methods, METHOD_PREFIX);
	}

	private static String makeMethodKey(String method) {
		return METHOD_PREFIX + method;
	}

	public static List<String> getMethodKeysFromDelta(List<String> deltaKeys) {
		List<String> result = new ArrayList<>();
		for (String deltaKey : deltaKeys) {
			// File keys in the delta are skipped; only method keys are returned, without their
			// prefix.
			if (deltaKey.startsWith(METHOD_PREFIX)) {
				result.add(StringUtils.stripPrefix(deltaKey, METHOD_PREFIX));
			}
		}
		return result;
	}

	public List<String> getAllMethods() throws StorageException {
		List<String> result = new ArrayList<>();
		this.store.scan(METHOD_PREFIX, ((key, value) -> {
			// The list is locked while adding, so adds from scan callbacks are serialized if those
			// callbacks run on several threads.
			synchronized (result) {
				result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), METHOD_PREFIX));
			}
		}));
		return result;
	}

	public static String getMethodName(String methodSignature) {
		// Returns the part after the last dot, the same name that MethodCallIndexSynchronizer uses
		// as its lookup key.
		return StringUtils.getLastPart(methodSignature, '.');
	}

}
