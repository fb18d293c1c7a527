package org.solmerio.engine.persistence.index.keyed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index of keyed objects whose key values are kept over time and can be queried column-wise, which is what the
 * query engine evaluates queries on.
 */
public interface IKeyedObjectIndex<T> {

	/** Returns the describer of the stored objects. */
	IKeyedObjectDescriber<T> getDescriber();

	/** Returns the current object with the given id, or {@code null} if there is none. */
	@Nullable
	T getById(String id) throws StorageException;

	/** Returns the ids of all current objects. */
	Set<String> getAllIds() throws StorageException;

	/** Returns all keys values were stored for, with their types. */
	PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException;

	/** Returns the type of the given column. */
	EKeyedObjectType getColumnType(String columnName) throws StorageException;

	/** Returns the distinct values stored for the given key. */
	List<String> getKnownValues(String key) throws StorageException;

	/**
	 * Returns the values of the given columns over time, up to the given timestamp, for all objects that have a
	 * value in any of them. The value columns come first, then the exact value columns; objects are only returned if
	 * each exact value column had its given value (ignoring case) at some point up to the timestamp. A {@code null}
	 * value in the history marks a removal.
	 */
	List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException;

	/** Returns columns that are always to be queried along with the columns a query names. */
	default Collection<String> getAlwaysQueryColumns() {
		return Collections.emptySet();
	}
}
