package com.melnevo.index.testgap.abap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This index holds dependency links between abap file nodes. A link between A
 * and B exists if A is including B. This index holds both directions, i.e. for
 * A it stores [B and by whom A is included].
 */
@Index(name = "abap-includes", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class AbapIncludeIndex implements IProjectIndex {

	// Keys are the direction prefix joined with a path by makeKey, so one store holds both
	// directions: for an include of B by A, the "o" entry of A lists B and the "i" entry of B
	// lists A.
	private static final String DIRECTION_INBOUND = "i";
	private static final String DIRECTION_OUTBOUND = "o";
	private final ValueIndex<HashSet<String>> delegate;

	/** Constructor */
	public AbapIncludeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Remove the given abap files as sources of includes from the index. All
	 * previously stored includes are removed. Does nothing if the file was
	 * previously not registered. This is used for example if an abap file is
	 * being deleted from the repository.
	 */
	public void removeIncludes(List<String> sourceUniformPaths) throws StorageException {
		// Inbound neighbours are dropped first: each file that includes a removed source loses
		// that source from its outbound set, keeping both directions symmetric.
		List<? extends Set<String>> allInbounds = getInbounds(sourceUniformPaths);
		// getInbounds returns one set per input path in the same order, so index i lines up with
		// sourceUniformPaths.get(i).
		for (int i = 0; i < allInbounds.size(); i++) {
			Set<String> inbounds = allInbounds.get(i);
			for (String removed : inbounds) {
				removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, removed),
						sourceUniformPaths.get(i));
			}
		}
		// Likewise every file the removed source includes loses the source from its inbound set.
		List<? extends Set<String>> allOutbounds = getOutbounds(sourceUniformPaths);
		for (int i = 0; i < allOutbounds.size(); i++) {
			Set<String> outbounds = allOutbounds.get(i);
			for (String removed : outbounds) {
				removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), sourceUniformPaths.get(i));
			}
		}
		// remove the entries of the sources themselves in both directions
		delegate.removeValues(makeKeys(DIRECTION_INBOUND, sourceUniformPaths));
		delegate.removeValues(makeKeys(DIRECTION_OUTBOUND, sourceUniformPaths));
	}

	/**
	 * Replaces all previously stored include links originating from the given
	 * abap file to the given abap file paths. This may also be used to store
	 * includes of a file inserting new includes. This is used for example if an
	 * abap file changes.
	 */
	public void storeIncludes(String source, Set<String> targets) throws StorageException {
		// replace returns the previous outbound set, which is diffed against the new one to touch
		// only the inbound entries that actually change; for old {B, C} and new {C, D}, B loses
		// the source and D gains it, C is untouched.
		Set<String> oldTargets = replace(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, source), targets);
		for (String removed : CollectionUtils.differenceSet(oldTargets, targets)) {
			removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), source);
		}
		for (String added : CollectionUtils.differenceSet(targets, oldTargets)) {
			addToValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, added), source);
		}
	}

	/**
	 * Returns a set mapping the given uniform paths to a set of uniform paths of
	 * abap files that are *transitively* including the paths (i.e. direct or
	 * indirect includes). In case of cycles a path is included in its own
	 * transitive include set.
	 */
	public SetMap<String, String> getInboundsTransitive(List<String> uniformPaths) throws StorageException {
		return getTransitive(uniformPaths, DIRECTION_INBOUND);
	}

	/**
	 * Returns a set mapping the given uniform paths to a set of uniform paths of
	 * abap files that are *transitively* included by the paths (i.e. direct or
	 * indirect includes).
	 */
	public SetMap<String, String> getOutboundsTransitive(List<String> uniformPaths) throws StorageException {
		return getTransitive(uniformPaths, DIRECTION_OUTBOUND);
	}

	private SetMap<String, String> getTransitive(List<String> uniformPaths, String outboundOrInboundKey)
			throws StorageException {
		// Only the two direction prefixes are meaningful; any other prefix would read keys that
		// are never written.
		CCSMAssert.isTrue(outboundOrInboundKey.equals(DIRECTION_OUTBOUND) || outboundOrInboundKey.equals(DIRECTION_INBOUND),
				() -> "outboundOrInboundKey is invalid value " + outboundOrInboundKey);
		SetMap<String, String> result = new SetMap<>();
		for (String uniformPath : uniformPaths) {
			Set<String> transitive = getTransitive(uniformPath, outboundOrInboundKey);
			result.addAll(uniformPath, transitive);
		}
		return result;
	}

	// Depth-first walk over the chosen direction. A path is added to the result only when reached
	// via an edge, so the start path appears in its own result only if a cycle leads back to it.
	private Set<String> getTransitive(String uniformPath, String prefix) throws StorageException {
		Set<String> seen = new HashSet<>();
		Set<String> result = new HashSet<>();
		Stack<String> workList = new Stack<>();
		workList.push(uniformPath);
		while (!workList.isEmpty()) {
			String currentPath = workList.pop();
			// Marking as seen on pop and pushing only unseen neighbours ends the walk on cycles; a
			// path may still be pushed twice before it is popped, which only repeats a lookup.
			seen.add(currentPath);
			Set<String> includers = getIncludesOrEmptySet(PartitionedIndexBase.makeKey(prefix, currentPath));
			result.addAll(includers);
			workList.addAll(CollectionUtils.differenceSet(includers, seen));
		}
		return result;
	}

	/**
	 * Returns the list of all files included as complete files by previous calls of
	 * {@link #storeIncludes(String, Set)} or empty sets.
	 */
	public List<? extends Set<String>> getOutbounds(List<String> files) throws StorageException {
		return getIncludesOrEmptySets(makeKeys(DIRECTION_OUTBOUND, files));
	}

	/**
	 * Returns the list of all files that previously included the given files, or
	 * empty sets.
	 */
	public List<? extends Set<String>> getInbounds(List<String> files) throws StorageException {
		return getIncludesOrEmptySets(makeKeys(DIRECTION_INBOUND, files));
	}

	private static List<String> makeKeys(String inboundOrOutbound, List<String> paths) {
		return CollectionUtils.map(paths, source -> PartitionedIndexBase.makeKey(inboundOrOutbound, source));
	}

	/**
	 * Utility method: Adds the given target to the value set of the specified key.
	 */
	private void addToValueSet(String key, String value) throws StorageException {
		// A missing key starts as a fresh empty set, so the first include creates the entry.
		HashSet<String> set = getIncludesOrEmptySet(key);
		set.add(value);
		delegate.setValue(key, set);
	}

	/**
	 * Utility method: Removes the given target from the value set of the specified
	 * key. The key is removed if its value set becomes empty.
	 */
	private void removeFromValueSet(String key, String value) throws StorageException {
		// A missing entry means nothing to remove, so the call does nothing.
		HashSet<String> values = delegate.getValue(key);
		if (values == null) {
			return;
		}
		values.remove(value);
		// Empty sets are never stored; an absent key and an empty set both read back as an empty
		// set.
		if (values.isEmpty()) {
			delegate.removeValue(key);
		} else {
			delegate.setValue(key, values);
		}
	}

	/**
	 * Utility method: Replaces the value set of the specified key by the given set.
	 */
	private Set<String> replace(String key, Set<String> values) throws StorageException {
		HashSet<String> oldValues = getIncludesOrEmptySet(key);
		// An empty target set deletes the key instead of storing an empty set, matching
		// removeFromValueSet.
		if (values.isEmpty()) {
			delegate.removeValue(key);
		} else {
			// A copy is stored so later changes to the caller's set do not alter the stored value.
			delegate.setValue(key, new HashSet<>(values));
		}
		return oldValues;
	}

	private HashSet<String> getIncludesOrEmptySet(String key) throws StorageException {
		return Optional.ofNullable(delegate.getValue(key)).orElseGet(HashSet::new);
	}

	/** Returns values for keys (missing values are returned as empty sets) */
	public List<HashSet<String>> getIncludesOrEmptySets(List<String> keys) throws StorageException {
		// Result order and size match the keys; null entries for missing keys become fresh empty
		// sets.
		return delegate.getValues(keys).stream().map(value -> {
			if (value == null) {
				return new HashSet<String>();
			}
			return value;
		}).toList();
	}

	/** Returns the complete include index */
	public PairList<String, HashSet<String>> getAllIncludes() throws StorageException {
		return delegate.getAllEntries();
	}

}
