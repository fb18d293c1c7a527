package org.solmerio.engine.persistence.index.keyed;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Describes objects stored in a keyed object index: their id, the keys they have values for, how to read these
 * values as strings and of which {@link EKeyedObjectType} they are, and how to (de)serialize whole objects.
 */
public interface IKeyedObjectDescriber<T> {

	/** Returns the id of the given object. */
	String getId(T object);

	/** Returns the keys the given object has values for. */
	List<String> getKeys(T object);

	/**
	 * Returns the keys whose values are not managed by the object's own index but stored by a separate index (e.g.
	 * reference counts computed elsewhere).
	 */
	List<String> getUnmanagedKeys();

	/** Returns the function reading the value for the given key from an object, as string or {@code null}. */
	Function<T, String> getValueAccessor(String key);

	/**
	 * Returns the comparator ordering objects by their value for the given key. A comparator of described objects
	 * also orders objects of any subtype, so callers holding a describer of a supertype get one for their own type.
	 */
	<S extends T> Comparator<S> getValueComparator(String key);

	/** Returns the type of the values of the given key. */
	EKeyedObjectType getType(String key);

	/** Registers the types of the given keys, replacing earlier registrations. */
	void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypes);

	/** Serializes the given object for storage. */
	byte[] serialize(T object) throws StorageException;

	/** Deserializes an object stored with {@link #serialize(Object)}. */
	T deserialize(byte[] value) throws StorageException;
}
