/*
 * Branched, backed up, compressed store of uploaded ElementReviewCommit values; it does not take
 * part in rollbacks. The persister creates it per commit tree node through its factory method.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

@Index(name = ElementReviewUploadIndex.INDEX_NAME,
		options = { EStorageOption.BRANCHED, EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ElementReviewUploadIndex extends CommitAssociatedExternalUploadIndexBase<ElementReviewCommit> implements IProjectIndex {

	public static final String INDEX_NAME = "element-review-uploads";

	public ElementReviewUploadIndex(IStore store) {
		super(store);
	}
}
