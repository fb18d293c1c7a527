package com.melnevo.index.testimpact.suggestion.change_based;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/***
 * An index for persisting {@link ChangeBasedTestSelection} objects.
 * <p>
 * Note: This index is named: "change-based-test-selection"
 */
@Index(name = ChangeBasedTestSelectionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ChangeBasedTestSelectionIndex implements IProjectIndex {

    public static final String INDEX_NAME = "change-based-test-selection";

    private final ValueIndex<ChangeBasedTestSelection> delegateIndex;

    public ChangeBasedTestSelectionIndex(IStore store) {
        this.delegateIndex = ValueIndex.forSerializable(store);
    }

    // Keyed by job id, so a later call for the same job replaces the earlier selection.
    public void setTestSelection(String jobId, ChangeBasedTestSelection testSelection) throws StorageException {
        delegateIndex.setValue(jobId, testSelection);
    }

    /**
     * @return The test selection for the given job id, or null if no such test selection exists.
     */
    public ChangeBasedTestSelection getTestSelection(String jobId) throws StorageException {
        // Returns null when nothing has been stored for this job id.
        return delegateIndex.getValue(jobId);
    }
}
