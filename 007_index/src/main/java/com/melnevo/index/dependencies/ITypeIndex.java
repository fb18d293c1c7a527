package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/** Interface for the type index. */
public interface ITypeIndex {

	/** Returns a list of all known type names. */
	public Set<String> getAllTypeNames() throws StorageException;

	/**
	 * Returns a list of type names mapped to all files that contain such a type. It
	 * is ensured that each uniformPath occurs at most once.
	 */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException;

	/**
	 * Returns a list of of lists a list of files that contain one of the typeNames
	 */
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException;

	/** Returns the files for which type infos are present in this index */
	public Collection<String> getAllFiles() throws StorageException;

	/**
	 * Returns the paths having a certain path prefix for which type infos are
	 * present in this index
	 */
	public Collection<String> getFilesWithPathPrefix(String pathPrefix) throws StorageException;

	/**
	 * Returns a map that accumulates all types from this index into a map, mapping
	 * from uniform path to type infos.
	 */
	public Map<String, ? extends TypeInfo> getUniformPathToTypesMap() throws StorageException;

	/**
	 * Returns the type info for the given type, throwing an exception if the type
	 * name is not known.
	 */
	public TypeInfo getTypeInfo(String fullQualifiedName) throws StorageException;

}
