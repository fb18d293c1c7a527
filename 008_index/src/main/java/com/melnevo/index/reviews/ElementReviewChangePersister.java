/*
 * Ties the shared external-upload change persisting to element reviews by giving the base class
 * the upload type and write access to the named element-review commit tree index.
 */
package com.melnevo.index.reviews;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class ElementReviewChangePersister extends ExternalUploadChangePersisterBase {

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.ELEMENT_REVIEW;
	}

}
