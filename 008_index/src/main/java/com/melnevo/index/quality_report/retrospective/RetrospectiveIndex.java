/*
 * Declares the global persisted index for Retrospective values, named "retrospectives" and stored
 * compressed and in backups; like the recurring index it carries no logic, relying wholly on
 * QualityArtifactIndexBase.
 */
package com.melnevo.index.quality_report.retrospective;

import com.melnevo.index.quality_report.QualityArtifactIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * {@link Retrospective} Index.
 */
@Index(name = RetrospectiveIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class RetrospectiveIndex
        extends QualityArtifactIndexBase<Retrospective>
        implements IGlobalIndex {

    /**
     * The name of the index.
     */
    protected static final String INDEX_NAME = "retrospectives";

    /**
     * Creates a new index instance.
     */
    public RetrospectiveIndex(IStore store) {
        // Hands the store unchanged to the base class; the index keeps no instance state beyond
        // it.
        super(store);
    }
}
