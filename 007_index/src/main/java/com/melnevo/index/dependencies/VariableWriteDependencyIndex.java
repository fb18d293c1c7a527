/*
 * Keeps, for each variable name, a sorted set of the type names that write it, stored in a value
 * index keyed by variable name. Adding reads the stored set, merges the new types and writes the
 * whole set back. Removal scans every entry, strips the given types and writes back only the
 * entries that changed.
 */
package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index that stores for each variable in which classes it was written.
 */
@Index(name = "variable-write-dependencies", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class VariableWriteDependencyIndex implements IProjectIndex {

    private final ValueIndex<TreeSet<String>> delegate;

    public VariableWriteDependencyIndex(IStore store) {
        delegate = ValueIndex.forSerializable(store);
    }

    /**
     * Adds in which classes (types) the given variable was written.
     */
    public void addVariableWrites(String variableName, Collection<String> typesToAdd) throws StorageException {
        // A missing entry comes back as null and starts an empty set, so the first write for a
        // variable creates its entry.
        TreeSet<String> types = delegate.getValue(variableName);
        if (types == null) {
            types = new TreeSet<>();
        }
        types.addAll(typesToAdd);
        // The merged set replaces the stored value under the same key; the set is sorted, so
        // duplicates collapse.
        delegate.setValue(variableName, types);
    }

    /**
     * Removes all variable writes for the given types.
     */
    public void removeVariableWritesForTypes(List<String> typesToRemove) throws StorageException {
        PairList<String, TreeSet<String>> toBeReset = new PairList<>();
        for (Pair<String, TreeSet<String>> entry : delegate.getAllEntries()) {
            // For example, writers {A, B} and types to remove [B, C] give {B}, which leaves {A}.
            HashSet<String> toBeRemoved = CollectionUtils.intersectionSet(typesToRemove, entry.getSecond());
            if (toBeRemoved.isEmpty()) {
                continue;
            }
            entry.getSecond().removeAll(toBeRemoved);
            // An entry whose types are all removed is stored as an empty set, not deleted.
            toBeReset.add(entry.getFirst(), entry.getSecond());
        }
        // Entries with no matching type are never rewritten; one batch write covers all changed
        // entries.
        delegate.setValues(toBeReset);
    }

    /**
     * Get the classes in which the given variable was written.
     */
    public TreeSet<String> getVariableWrites(String variableName) throws StorageException {
        return delegate.getValue(variableName);
    }

}
