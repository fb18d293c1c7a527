package com.melnevo.index.external;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import org.solmerio.engine.persistence.store.IStore;

/** Base class for external upload indices which associate values with commits. */
public abstract class CommitAssociatedExternalUploadIndexBase<COMMIT extends CommitAssociatedObjectBase>
		extends ExternalUploadIndexBase<COMMIT> {

	/** Constructor. */
	protected CommitAssociatedExternalUploadIndexBase(
			IStore store) {
		// The store is passed unchanged to the external upload index base; this class adds only
		// the commit-associated value type bound.
		super(store);
	}

}
