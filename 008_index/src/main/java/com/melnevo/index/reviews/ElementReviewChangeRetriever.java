/*
 * Supplies the base class with the commits stored in the element-review upload index and with
 * write access to the named commit tree index, under the element-review upload type. The index
 * name constant is shared with the persister and the content updater, so all three use the same
 * commit tree.
 */
package com.melnevo.index.reviews;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/**
	 * Renaming this changes which commit tree index all three element-review steps bind to.
	 */
	public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewUploadIndex uploadIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Commits are read from the upload index, which this step only reads.
		return uploadIndex.getCommits();
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.ELEMENT_REVIEW;
	}

}
