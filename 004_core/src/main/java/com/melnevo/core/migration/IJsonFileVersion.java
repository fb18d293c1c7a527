package com.melnevo.core.migration;

/**
 * Interface that supports deserializing JSON content of a {@link MelnevoVersionContainer} via Jackson and a given
 * migration logic.
 */
public interface IJsonFileVersion<T> {

	/**
	 * Takes the given JSON and returns a modified JSON string. This will be called with JSON content stored via
	 * {@link MelnevoVersionContainer#toJson(Object, IJsonFileVersion)}.
	 *
	 * @param json                the JSON string to deserialize
	 * @return the migrated JSON string
	 */
	String migrate(String json) throws MigrationException;

}
