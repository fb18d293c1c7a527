package org.solmerio.engine.persistence.index;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that records when its content was last changed, e.g. to compute ETags of service responses.
 */
public interface IChangeTrackingIndex {

	/** Returns the timestamp of the last change of the index content, empty if it was never changed. */
	OptionalLong getLastChangeTimestamp() throws StorageException;
}
