package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Contains a mapping of types to files and files to types. It is used to find
 * files that contain a given type (important for test-impact).
 */
@Index(name = TypeIndex.INDEX_NAME, options = {EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { TypeInfo.class })
public class TypeIndex extends IndexBase implements IProjectIndex, ITypeIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "types";

	/** Key prefix for the file database store. */
	public static final String FILE_PREFIX = "file:";

	/** Key prefix for the type database store. */
	public static final String TYPE_PREFIX = "type:";

	/** Creates a new index on the given store. */
	public TypeIndex(IStore store) {
		super(store);
	}

	/**
	 * Given files, returns for each file a list of types that are present in it.
	 * If no types are present, an empty list is returned for that file.
	 */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		// getWithStrings answers one entry per key in key order, possibly null, so the result
		// lines up with the given paths.
		for (byte[] bytes : store.getWithStrings(createFileKeys(uniformPaths))) {
			TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(bytes);
			if (typeInfo != null) {
				result.add(new ArrayList<>(typeInfo.getTypeNames()));
			} else {
				result.add(CollectionUtils.emptyList());
			}
		}

		return result;
	}

	@Override
	public List<List<String>> getFilesForTypes(Collection<String> types) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (byte[] value : store.getWithStrings(createTypeKeys(types))) {
			result.add(getFileList(value));
		}

		return result;
	}

	private static List<String> getFileList(byte[] value) throws StorageException {
		if (value != null) {
			// A type entry is a serialized ArrayList of paths, as written by sortAndSerialize.
			return stringListFromBytes(value);
		}

		return CollectionUtils.emptyList();
	}

	@Override
	public Set<String> getAllTypeNames() throws StorageException {
		return scanKeysWithPrefix(TYPE_PREFIX);
	}

	/**
	 * Given a list of uniform paths, returns the ones that exist in the index
	 * database.
	 */
	public Set<String> getExistingFiles(List<String> uniformPaths) throws StorageException {
		List<String> keys = createFileKeys(uniformPaths);
		List<byte[]> result = store.getWithStrings(keys);
		Set<String> existingUniformPaths = new HashSet<>();
		for (int i = 0; i < keys.size(); ++i) {
			byte[] value = result.get(i);
			if (value != null) {
				existingUniformPaths.add(uniformPaths.get(i));
			}
		}
		return existingUniformPaths;
	}

	@Override
	public Set<String> getAllFiles() throws StorageException {
		return scanKeysWithPrefix(FILE_PREFIX);
	}

	@Override
	public Set<String> getFilesWithPathPrefix(String pathPrefix) throws StorageException {
		// The scan strips the whole "file:" plus prefix, so the path prefix is put back to yield
		// full uniform paths.
		return scanKeysWithPrefix(FILE_PREFIX + pathPrefix).stream().map(path -> pathPrefix + path)
				.collect(Collectors.toSet());
	}

	@Override
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> lookupMap = new ListMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Keys arrive with the "type:" prefix; stripping it gives the bare type name.
				String type = StringUtils.stripPrefix(StringUtils.bytesToString(key), TYPE_PREFIX);
				List<String> files = getFileList(value);
				// Types with an empty file list are left out of the map.
				if (!files.isEmpty()) {
					lookupMap.addAll(type, files);
				}
			}
		};
		store.scan(TYPE_PREFIX, callback);
		// Exceptions raised inside the scan callback are collected and rethrown here, so storage
		// errors surface to the caller.
		callback.throwCaughtException();
		return lookupMap;
	}

	/** Filters the given uniform paths and returns uniform paths which are not yet present in the index. */
	public List<String> getMissingTypes(List<String> uniformPaths) throws StorageException {
		List<String> missingTypes = new ArrayList<>();
		// The given strings are looked up as type keys, so a path is reported only if no type
		// entry under that name exists.
		List<String> keys = uniformPaths.stream().map(TypeIndex::createTypeKey).toList();
		List<byte @Nullable []> typeInfos = store.getWithStrings(keys);
		for (int i = 0; i < typeInfos.size(); ++i) {
			byte[] typeInfo = typeInfos.get(i);
			if (typeInfo == null) {
				missingTypes.add(uniformPaths.get(i));
			}
		}
		return missingTypes;
	}

	/**
	 * Returns the names of the super types of all types declared in the given files. Files without types and types
	 * without super types add none.
	 */
	public Set<String> getSuperTypeNames(List<String> uniformPaths) throws StorageException {
		Set<String> superTypeNames = new HashSet<>();
		for (byte[] bytes : store.getWithStrings(createFileKeys(uniformPaths))) {
			TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(bytes);
			if (typeInfo == null) {
				continue;
			}
			for (Type type : typeInfo.getTypes()) {
				if (type.getSuperTypes() != null) {
					superTypeNames.addAll(type.getSuperTypes());
				}
			}
		}
		return superTypeNames;
	}

	@Override
	public Map<String, TypeInfo> getUniformPathToTypesMap() throws StorageException {
		Map<String, TypeInfo> uniformPathToTypes = new HashMap<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Values are deserialized as TypeInfo, matching what setValues writes under file
				// keys.
				uniformPathToTypes.put(StringUtils.stripPrefix(StringUtils.bytesToString(key), FILE_PREFIX),
						(TypeInfo) StorageUtils.deserialize(value));
			}
		};
		store.scan(FILE_PREFIX, callback);
		callback.throwCaughtException();
		return uniformPathToTypes;

	}

	@Override
	public TypeInfo getTypeInfo(String uniformPath) throws StorageException {
		return (TypeInfo) StorageUtils.deserialize(store.getWithString(createFileKey(uniformPath)));
	}

	/**
	 * Scans for keys with the given prefix. All results are collected and cleaned
	 * from the prefix.
	 */
	private Set<String> scanKeysWithPrefix(@NonNull String prefix) throws StorageException {
		Set<byte[]> keys = new HashSet<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		store.scanKeys(StringUtils.stringToBytes(prefix), callback);

		Set<String> result = new HashSet<>();
		for (byte[] key : keys) {
			result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}

		return result;
	}

	/**
	 * Sets the given typenames to the given uniform paths. If an uniform path
	 * already had other types, they are overridden.
	 */
	public void setValues(PairList<String, TypeInfo> uniformPathToType) throws StorageException {
		// Old reverse entries must be removed first; otherwise types a file no longer contains
		// would still list it.
		removeInverseMappings(uniformPathToType.extractFirstList());

		PairList<String, byte[]> valuesToSet = new PairList<>();
		ListMap<String, String> typeToPathMappings = new ListMap<>();

		for (int i = 0; i < uniformPathToType.size(); ++i) {

			String uniformPath = uniformPathToType.getFirst(i);
			String fileKey = FILE_PREFIX + uniformPath;
			TypeInfo typeInfo = uniformPathToType.getSecond(i);

			valuesToSet.add(fileKey, StorageUtils.serialize(typeInfo));

			for (String type : typeInfo.getTypeNames()) {
				typeToPathMappings.add(type, uniformPath);
			}
		}

		// Only types named by the new TypeInfos are rewritten; reverse entries for dropped types
		// were already cleaned above.
		List<String> typeKeysToUpdate = createTypeKeys(typeToPathMappings.getKeys());

		// get the current entries for the types that should be updated
		List<byte[]> existingTypes = store.getWithStrings(typeKeysToUpdate);
		for (int i = 0; i < typeKeysToUpdate.size(); ++i) {
			String typeKey = StringUtils.stripPrefix(typeKeysToUpdate.get(i), TYPE_PREFIX);

			// ...and add the old files for the types to update
			Set<String> paths = new HashSet<>();
			if (existingTypes.get(i) != null) {
				// Merging with the stored paths keeps other files that share the type; the set
				// removes duplicates.
				paths.addAll(stringListFromBytes(existingTypes.get(i)));
			}
			paths.addAll(Objects.requireNonNull(typeToPathMappings.getCollection(typeKey)));

			// remember the new/updated mapping for the put operation
			valuesToSet.add(TYPE_PREFIX + typeKey, sortAndSerialize(paths));
		}

		// File entries and type entries are written in one put call.
		store.putWithStrings(valuesToSet);
	}

	/** Sort the given set of paths and return a sorted list of paths, converted to bytes. */
	private static byte[] sortAndSerialize(Set<String> paths) throws StorageException {
		// Sorting gives a stable stored order, e.g. {b, a} is stored as [a, b].
		return StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(paths)));
	}

	/** Removes all typenames in the uniform paths. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		// First remove the inverse mappings.
		removeInverseMappings(uniformPaths);

		// Delete the mappings from files to type for all of the given absolute
		// paths.
		store.removeWithStrings(createFileKeys(uniformPaths));
	}

	/** Remove the inverse mappings for the given uniform paths. */
	private void removeInverseMappings(List<String> uniformPaths) throws StorageException {
		// Get the existing type(s) for all uniform paths
		Set<String> types = new HashSet<>();
		// Files without an entry are skipped, so removing unknown paths does not fail.
		for (byte[] value : store.getWithStrings(createFileKeys(uniformPaths))) {
			if (value != null) {
				types.addAll(((TypeInfo) StorageUtils.deserialize(value)).getTypeNames());
			}
		}

		PairList<String, byte[]> valuesToSet = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		// For all of the arrays containing the concerned absolute path, remove it
		// from every one and save the update
		List<String> typeList = new ArrayList<>(types);
		List<List<String>> filesForTypes = getFilesForTypes(typeList);
		for (int i = 0; i < typeList.size(); ++i) {
			Set<String> newFiles = new HashSet<>(filesForTypes.get(i));
			CollectionUtils.removeAll(newFiles, uniformPaths);
			if (newFiles.isEmpty()) {
				// A type with no remaining files has its key deleted rather than storing an empty
				// list.
				keysToRemove.add(TYPE_PREFIX + typeList.get(i));
			} else {
				valuesToSet.add(TYPE_PREFIX + typeList.get(i), sortAndSerialize(newFiles));
			}
		}

		// Removals go before puts; a key is never in both lists.
		store.removeWithStrings(keysToRemove);
		store.putWithStrings(valuesToSet);
	}

	/** Converts a byte[] into an {@link ArrayList<String>}. */
	private static ArrayList<String> stringListFromBytes(byte[] bytes) throws StorageException {
		return (ArrayList<String>) StorageUtils.deserialize(bytes);
	}

	/** Creates the database keys for the given types. */
	private static List<String> createTypeKeys(Collection<String> typeNames) {
		// For a given Type, the keys in the database are created as follows:
		// type:<TYPE>
		return typeNames.stream().map(TypeIndex::createTypeKey).toList();
	}

	/** Creates the database keys for the given files. */
	private static List<String> createFileKeys(List<String> uniformPaths) {
		// For a given file, the keys in the database are created as follows:
		// file:<PATH>
		return uniformPaths.stream().map(TypeIndex::createFileKey).toList();
	}

	private static String createFileKey(String uniformPath) {
		return FILE_PREFIX + uniformPath;
	}

	private static String createTypeKey(String uniformPath) {
		return TYPE_PREFIX + uniformPath;
	}

}
