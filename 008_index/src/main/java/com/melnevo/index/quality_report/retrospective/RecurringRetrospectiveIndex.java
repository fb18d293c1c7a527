/*
 * Declares the global persisted index holding RecurringRetrospective values under the name
 * "recurring-retrospectives", stored compressed and included in backups; it adds no logic and
 * takes all its behavior from QualityArtifactIndexBase, typed to RecurringRetrospective.
 */
package com.melnevo.index.quality_report.retrospective;

import com.melnevo.index.quality_report.QualityArtifactIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * {@link RecurringRetrospective} Index.
 */
@Index(name = RecurringRetrospectiveIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class RecurringRetrospectiveIndex
        extends QualityArtifactIndexBase<RecurringRetrospective>
        implements IGlobalIndex {

    /**
     * The name of the index.
     */
    protected static final String INDEX_NAME = "recurring-retrospectives";

    /**
     * Creates a new index instance.
     */
    public RecurringRetrospectiveIndex(IStore store) {
        // The store goes straight to the base class; this index adds no instance state of its own,
        // so any change to storage handling belongs in QualityArtifactIndexBase.
        super(store);
    }
}
