package com.melnevo.index.simulink.tracing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that maps from a unique trace ID inserted by PLCCoder to locations in Simulink model files.
 */
@Index(name = "simulink-plc-coder-traces", options = EStorageOption.BRANCHED)
public class SimulinkPlcCoderTraceIndex implements IProjectIndex {

    /** The value index that forms the basis of this index, managing the actual contents. */
    private final ValueIndex<QualifiedNameLocation> delegate;

    /** Create new empty index instance based on store. */
    public SimulinkPlcCoderTraceIndex(IStore store) {
        delegate = ValueIndex.forSerializable(store);
    }

    /** Saves an entire collection of new model traces, treating it as all data (and overwriting old traces). */
    public void overwriteWithNewSimulinkTraces(Map<String, QualifiedNameLocation> codeToSimulinkTraces)
            throws StorageException {
        // An empty map clears the whole index, so calling with no traces always removes all
        // traces.
        if (codeToSimulinkTraces.isEmpty()) {
            // no traces given, so the index is cleared
            delegate.removeAllEntries();
            return;
        }

        Map<String, QualifiedNameLocation> previousIndexEntries = delegate.getAllEntries().toMap();
        // Starts by assuming every old key is gone; keys whose value is unchanged are then removed
        // from this set, so only obsolete keys get deleted.
        Set<String> keysToDelete = new HashSet<>(previousIndexEntries.keySet());
        PairList<String, QualifiedNameLocation> entriesToAddOrChange = new PairList<>();
        for (Map.Entry<String, QualifiedNameLocation> newEntry : codeToSimulinkTraces.entrySet()) {
            String key = newEntry.getKey();
            QualifiedNameLocation oldEntry = previousIndexEntries.get(key);
            // New and changed keys are both written, and unchanged entries are not rewritten.
            if (oldEntry == null) {
                entriesToAddOrChange.add(key, newEntry.getValue());
            } else if (oldEntry.equals(newEntry.getValue())) {
                keysToDelete.remove(key);
            } else {
                entriesToAddOrChange.add(key, newEntry.getValue());
            }
        }
        // Removing precedes setting; changed keys are still in keysToDelete and are written back
        // right after.
        delegate.removeValues(keysToDelete);
        delegate.setValues(entriesToAddOrChange);
    }

    public PairList<String, QualifiedNameLocation> getAllTraces() throws StorageException {
        return delegate.getAllEntries();
    }
}
