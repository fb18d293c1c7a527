package com.melnevo.index.audit.analysis.redundantliterals;

import java.util.function.BinaryOperator;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that contains all redundant literals in a project.
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class RedundantLiteralIndex implements IProjectIndex {

    // Keyed by literal text rather than by file; each value counts occurrences of that literal for
    // each uniform path.
    private final ValueIndex<CounterSet<String>> delegate;
    /** The name of the index. */
    public static final String INDEX_NAME = "redundantliterals";

    public RedundantLiteralIndex(IStore store) {
        delegate = ValueIndex.forSerializable(store);
    }

    /**
     * @return a pair list that maps each literal to a CounterSet containing
     * the uniform paths it occurs in with the corresponding number of occurrences
     */
    public PairList<String, CounterSet<String>> getAllRedundantLiterals() throws StorageException {
        return delegate.getAllEntries();
    }

    /**
     * Adds the given literals to the index, merging them with existing entries
     * using the given merge function.
     *
     * @param uniformPathAndLiterals a pair list which maps each literal to a
     *                              counter set containing the uniform paths
     *                              of the files it occurs in.
     */
    public void addRedundantLiterals(PairList<String, CounterSet<String>> uniformPathAndLiterals,
                                     BinaryOperator<CounterSet<String>> mergeFunction) throws StorageException {
        // If a literal is not yet present, the given counter set is stored; otherwise the merge
        // function combines the existing value with the new one.
        delegate.setOrMergeValues(uniformPathAndLiterals, mergeFunction);
    }
}
