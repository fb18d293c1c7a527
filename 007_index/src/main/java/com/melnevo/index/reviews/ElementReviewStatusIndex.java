/*
 * Keeps the latest review status per element in a branched value index keyed by the uniform path
 * string. The persister writes a whole batch at once through setReviewStatuses; readers fetch
 * single or multiple statuses.
 */
package com.melnevo.index.reviews;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Index(name = ElementReviewStatusIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ElementReviewStatusIndex implements IProjectIndex {

	public static final String INDEX_NAME = "review-status";
	private final ValueIndex<ElementReviewStatus> delegate;

	public ElementReviewStatusIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	public void setReviewStatus(String uniformPath, ElementReviewStatus values) throws StorageException {
		delegate.setValue(uniformPath, values);
	}

	// Batch write used by ElementReviewChangePersister, one pair per review commit.
	public void setReviewStatuses(PairList<String, ElementReviewStatus> reviewStatusValues) throws StorageException {
		delegate.setValues(reviewStatusValues);
	}

	public List<ElementReviewStatus> getReviewStatuses(List<String> uniformPath) throws StorageException {
		return delegate.getValues(uniformPath);
	}

	public ElementReviewStatus getReviewStatus(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	// Converts via toString, so this key matches the string keys only when that form equals the
	// path string the persister stored.
	public ElementReviewStatus getReviewStatus(UniformPath uniformPath) throws StorageException {
		return getReviewStatus(uniformPath.toString());
	}

}
