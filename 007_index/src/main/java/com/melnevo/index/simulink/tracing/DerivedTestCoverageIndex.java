/*
 * Persists one DerivedTestCoverageInfo per uniform path in a compressed, branched value index. It
 * offers single and batched reads, a read of all entries, batched writes and batched removal. Each
 * method forwards directly to the serializable value index created in the constructor.
 */
package com.melnevo.index.simulink.tracing;

import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index which stores the {@link DerivedTestCoverageInfo} per uniform path.
 */
@Index(name = "simulink-derived-coverage", options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class DerivedTestCoverageIndex implements IProjectIndex {

    // Maps a uniform path to its derived coverage info.
    private final ValueIndex<DerivedTestCoverageInfo> delegate;

    public DerivedTestCoverageIndex(IStore store) {
        delegate = ValueIndex.forSerializable(store);
    }

    // Deletes the stored coverage entries of the given paths.
    public void removeModels(Collection<String> uniformPaths) throws StorageException {
        delegate.removeValues(uniformPaths);
    }

    public List<DerivedTestCoverageInfo> getCoverageInfo(List<String> uniformPaths) throws StorageException {
        return delegate.getValues(uniformPaths);
    }

    public void setCoverageInfo(PairList<String, DerivedTestCoverageInfo> uniformPathsAndCoverage) throws StorageException {
        delegate.setValues(uniformPathsAndCoverage);
    }

    // Returns null when no coverage info is stored for the path.
    public @Nullable DerivedTestCoverageInfo getCoverageInfo(String uniformPath) throws StorageException {
        return delegate.getValue(uniformPath);
    }

    // Returns every stored path together with its coverage info.
    public PairList<String, DerivedTestCoverageInfo> getAllCoverageInfo() throws StorageException {
        return delegate.getAllEntries();
    }
}
