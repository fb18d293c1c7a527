package com.melnevo.service.query;

import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Supports a generic handling of stored queries (see {@link com.melnevo.index.query.StoredQueryDescriptor}) and
 * stored filters (see {@link com.melnevo.index.query.StoredFilterDescriptor}).
 *
 * @see StoredQueriesService
 * @see StoredFiltersService
 */
public abstract class StoredQueriesServiceBase extends ApiBase {

	private final StoredQueryIndex.EStoredQueryType storedQueryType;

	/**
	 * The type selects which stored query index this service reads and writes, so filters and
	 * queries live in separate indexes.
	 */
	protected StoredQueriesServiceBase(StoredQueryIndex.EStoredQueryType storedQueryType) {
		this.storedQueryType = storedQueryType;
	}

	/**
	 * Exposes the plain list of query descriptors.
	 * <p>
	 * This method should be exposed to clients via its own endpoint.
	 */
	protected final List<StoredQueryDescriptor> getAllQueries() throws StorageException {
		return getIndex().getAllQueries();
	}

	/**
	 * Stores the given query descriptor.
	 * <p>
	 * This method should be exposed to clients via its own endpoint.
	 */
	protected final void storeQuery(StoredQueryDescriptor queryDescriptor) throws StorageException {
		getIndex().storeQuery(queryDescriptor);
	}

	/**
	 * Deletes the specified query by its name, if existent.
	 * <p>
	 * This method should be exposed to clients via its own endpoint.
	 */
	protected final void deleteQuery(String queryName) throws StorageException {
		// Opens the index once so the existence check and the removal act on the same instance.
		StoredQueryIndex index = getIndex();
		// Fails with 404 instead of silently doing nothing when the name is unknown.
		index.getQuery(queryName)
				.orElseThrow(() -> new NotFoundException("Query \"%s\" not found!".formatted(queryName)));
		index.removeQuery(queryName);
	}

	/**
	 * Opens a fresh index on every call; nothing is cached between requests.
	 */
	private StoredQueryIndex getIndex() throws StorageException {
		return StoredQueryIndex.openIndex(getProjectStorageSystem(), storedQueryType);
	}
}
