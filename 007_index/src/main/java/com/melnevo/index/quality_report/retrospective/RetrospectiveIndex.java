/*
 * Registers the global index named "retrospectives" that holds Retrospective values, stored
 * compressed, included in backups and marked NO_ROLLBACK; all reading and writing comes from
 * QualityArtifactIndexBase.
 */
package com.melnevo.index.quality_report.retrospective;

import com.melnevo.index.quality_report.QualityArtifactIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index which stores {@link Retrospective}s. */
@Index(name = RetrospectiveIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
        EStorageOption.NO_ROLLBACK})
public class RetrospectiveIndex extends QualityArtifactIndexBase<Retrospective> implements IGlobalIndex {

    /** Index name. */
    protected static final String INDEX_NAME = "retrospectives";

    /** Constructor. */
    public RetrospectiveIndex(IStore store) {
        // Passes the store on unchanged; this class adds no state of its own.
        super(store);
    }

}
