package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.BidirectionalListIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index that stores all method calls. The index maps full-qualified method names to a lists of
 * full-qualified method names, that are successors of the first method in call graph.
 */
@Index(name = MethodCallIndex.METHOD_CALL_INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodCallIndex extends IndexBase implements IProjectIndex {

	// Forward direction maps a method to the methods it calls; backward lookups answer who calls a
	// method.
	private final BidirectionalListIndex<String, String> delegate;

	public static final String METHOD_CALL_INDEX_NAME = "method-calls";

	public MethodCallIndex(IStore store) {
		super(store);
		// The delegate works in its own partition of the store, under the prefix "d".
		this.delegate = new BidirectionalListIndex<>(new DelegatingPartitionStore(store, "d"));
	}

	/**
	 * @return list (of size {@code methods.size()}) with each element being a list of methods
	 * calling
	 * method with the same index from {@code methods}. Missing entries in the index yield an empty list.
	 */
	@VisibleForTesting
	public List<ArrayList<String>> getCallersOfMethods(List<String> methods) throws StorageException {

		// The result keeps the order and size of methods, so callers at position i belong to
		// methods.get(i).
		List<ArrayList<String>> callers = new ArrayList<>(methods.size());
		for (ArrayList<String> methodCallers : delegate.getKeysForValues(methods)) {
			if (methodCallers != null) {
				callers.add(methodCallers);
			} else {
				callers.add(new ArrayList<>());
			}
		}

		return callers;
	}

	/**
	 * Returns the union of all methods calling methods in {@code methods}
	 */
	public Set<String> getUnionOfCallersOfMethods(List<String> methods) throws StorageException {
		Set<String> callers = new HashSet<>();
		// Methods without callers come back as null and add nothing, so an empty input or unknown
		// methods yield an empty set.
		for (ArrayList<String> methodCallers : delegate.getKeysForValues(methods)) {
			if (methodCallers != null) {
				callers.addAll(methodCallers);
			}
		}

		return callers;
	}

	/**
	 * Updates entries in the index from a map. Empty value lists and the items in deletedMethodSignatures are removed
	 * from the index
	 */
	public void updateMethodCalls(Map<String, ArrayList<String>> updatedValues,
								  List<String> deletedMethodSignatures) throws StorageException {
		// Keys with empty call lists are turned into deletions instead of being stored as empty
		// entries.
		var keysWithEmptyValues = new ArrayList<String>();
		for (var entry : updatedValues.entrySet()) {
			if (entry.getValue().isEmpty()) {
				keysWithEmptyValues.add(entry.getKey());
			}
		}
		// This changes the caller's deletedMethodSignatures list and updatedValues map, so both
		// must be mutable.
		deletedMethodSignatures.addAll(keysWithEmptyValues);
		CollectionUtils.removeAll(updatedValues.keySet(), keysWithEmptyValues);
		delegate.updateValues(updatedValues, deletedMethodSignatures);
	}

	public Map<String, ArrayList<String>> getAllMethodCallReferences() throws StorageException {
		return delegate.getAllForwardEntries();
	}

	public Map<String, ArrayList<String>> getAllMethodCalledByReferences() throws StorageException {
		return delegate.getAllBackwardEntries();
	}

	@VisibleForTesting
	public @Nullable ArrayList<String> getMethodsCalledBy(String method) throws StorageException {
		// Returns null when the method has no entry in the index.
		return delegate.getValuesForKeys(List.of(method)).get(0);
	}
}
