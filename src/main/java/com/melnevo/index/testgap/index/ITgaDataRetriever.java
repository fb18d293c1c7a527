package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.query.MethodInfoFilter;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Retrieves the not yet assessed test gap data (the methods and their test information) for one kind of test gap
 * request, e.g. for a path, a file list, an issue or a test query.
 */
public interface ITgaDataRetriever {

	/**
	 * Fetches the test gap data of the methods this retriever is responsible for.
	 *
	 * @param methodInfoFilter
	 *            decides which methods are included
	 */
	UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException;
}
