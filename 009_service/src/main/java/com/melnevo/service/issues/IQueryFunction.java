package com.melnevo.service.issues;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/** Represents a function doing a query on the issue index. */
public interface IQueryFunction<T> {

	/** Does the actual query. */
	T performQuery() throws StorageException, QueryParsingException, QueryCompilationException;
}
