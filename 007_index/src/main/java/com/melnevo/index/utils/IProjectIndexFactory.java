package com.melnevo.index.utils;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Factory for the opening of project indexes. */
@FunctionalInterface
public interface IProjectIndexFactory {

	/**
	 * Provides a {@link IProjectIndex} of the underlying type.
	 */
	<T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
