package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.google.common.collect.MoreCollectors;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A base class for {@link org.solmerio.engine.persistence.index.IIndex}es for persisting {@link MethodTaintGraph}s and
 * {@link com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths}s.
 * This provides a generic way to read and write data to the underlying storage. The stored values are
 * lists of {@link MethodTaintGraph}s or
 * {@link com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths},
 * depending on the generic type of the subclass.
 * This base class encapsulates access to the storage map and provides functionalities on that map, while the subclasses
 * provide functionalities specific for the type of {@link MethodTaintGraph}s.
 */
public abstract class MethodTaintGraphIndexBase<T extends MethodTaintGraph> extends IndexBase
		implements IProjectIndex {

	/** Constructor */
	protected MethodTaintGraphIndexBase(IStore store) {
		super(store);
	}

	/** Returns the {@link MethodTaintGraph}s for the uniform path of a class. */
	public Map<String, T> getMethodTaintGraphs(String uniformPath) throws StorageException {
		// A missing key yields an empty mutable map rather than null, so callers can iterate or
		// add without a null check.
		return deserializeToMap(store.getWithString(uniformPath));
	}

	/** Helper method to deserialize a value to a map. */
	protected static <T extends MethodTaintGraph> Map<String, T> deserializeToMap(byte[] value) {
		if (value == null) {
			return new HashMap<>();
		}
		List<T> graphs = MethodTaintGraphSerializationUtils.deserialize(value);
		// Keys are method identifiers, and each identifier must occur once in the stored list; a
		// duplicate makes onlyElement throw IllegalArgumentException instead of silently keeping
		// one graph.
		return graphs.stream()
				.collect(Collectors.groupingBy(MethodTaintGraph::getMethodIdentifier, HashMap::new,
						MoreCollectors.onlyElement()));
	}

	/** Returns all {@link MethodTaintGraph}s contained in this index. */
	public Map<String, T> getAllMethodTaintGraphs() throws StorageException {
		// The scan callback may run concurrently, so results go into a concurrent map. Unlike the
		// per-path read, duplicate identifiers across paths are not rejected: the last graph put
		// wins.
		ConcurrentMap<String, T> result = new ConcurrentHashMap<>();
		// An empty prefix scans every key in the index.
		store.scan(new byte[0], (key, value) -> {
			List<T> graphs = MethodTaintGraphSerializationUtils.deserialize(value);
			for (T graph : graphs) {
				result.put(graph.getMethodIdentifier(), graph);
			}
		});
		return result;
	}

	/** Stores data for the given uniform path. */
	public void setMethodTaintGraphs(String uniformPath, Collection<T> graphs)
			throws StorageException {
		// Any previous value for this path is replaced, not merged.
		store.putWithString(uniformPath, sortAndSerialize(graphs));
	}

	/** Sorts by the method identifier and serializes the given graphs. */
	protected byte[] sortAndSerialize(Collection<T> graphs) {
		ArrayList<T> sortedGraphs = new ArrayList<>(graphs);
		// Sorting by method identifier makes the bytes independent of the input collection's
		// iteration order, so equal graph sets serialize identically.
		sortedGraphs.sort(Comparator.comparing(MethodTaintGraph::getMethodIdentifier));
		return MethodTaintGraphSerializationUtils.serialize(sortedGraphs);
	}

	/** Removes data associated with the given uniform paths from the index. */
	public void removeForUniformPaths(List<String> uniformPaths) throws StorageException {
		// Keys absent from the store are passed along as well; the list is handed to the store
		// unchanged.
		store.removeWithStrings(uniformPaths);
	}

	/** Returns a list of all uniform path strings contained in the index. */
	public List<String> getAllKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/** Returns a serialized value for the given key. */
	public byte[] getRawValue(String key) throws StorageException {
		return store.getWithString(key);
	}

	/**
	 * Returns the serialized list of {@link MethodTaintGraph}s for the given uniform path or
	 * <code>null</code>, if there are none.
	 */
	public byte[] getRawSerializedDataForUniformPath(String uniformPath)
			throws StorageException {
		return store.getWithString(uniformPath);
	}
}
