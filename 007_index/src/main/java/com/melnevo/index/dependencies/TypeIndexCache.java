/*
 * Wraps a TypeIndex and memoizes its query results in fields that are filled lazily on first use
 * and never cleared, so writes made to the index afterwards are not seen through this object. Two
 * tiers exist: full snapshots loaded by the bulk getters, and per-key maps (the fields ending in
 * Parameterized) that grow with each individual lookup. Once a full snapshot is loaded, the
 * per-key getters answer only from it, so calling a bulk getter first makes later single lookups
 * avoid the store entirely.
 */
package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * An intermediate caching layer to avoid unnecessary queries on the {@link TypeIndex}.
 */
public class TypeIndexCache implements ITypeIndex {

	private final TypeIndex typeIndex;

	/**
	 * Full type-to-files map, set only by getTypeFileLookupMap; the parameterized variant holds
	 * just the types queried so far.
	 */
	private @Nullable ListMap<String, String> cachedTypeLookupMap = null;
	private @Nullable ListMap<String, String> cachedTypeLookupMapParameterized = null;
	private @Nullable Set<String> cachedAllTypeNames = null;
	private @Nullable Set<String> cachedAllFiles = null;
	private @Nullable Map<String, ? extends TypeInfo> cachedUniformPathToTypesMap = null;
	private @Nullable Map<String, TypeInfo> cachedUniformPathToTypesMapParameterized = null;
	private @Nullable ListMap<String, String> cachedPrefixToFileMap = null;

	public TypeIndexCache(TypeIndex typeIndex) {
		this.typeIndex = typeIndex;
	}

	@Override
	public Set<String> getAllTypeNames() throws StorageException {
		if (cachedAllTypeNames == null) {
			cachedAllTypeNames = typeIndex.getAllTypeNames();
		}
		return cachedAllTypeNames;
	}

	@Override
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		if (cachedTypeLookupMap == null) {
			cachedTypeLookupMap = typeIndex.getTypeFileLookupMap();
			// Copies the full map into the per-type cache so both tiers agree.
			cachedTypeLookupMapParameterized = new ListMap<>(cachedTypeLookupMap);
		}
		return cachedTypeLookupMap;
	}

	@Override
	public List<List<String>> getFilesForTypes(Collection<String> types) throws StorageException {
		// With the full map loaded, any type is answered from memory, and an unknown type yields
		// an empty list.
		if (cachedTypeLookupMap != null) {
			List<List<String>> result = new ArrayList<>();
			for (String type : types) {
				result.add((List<String>) cachedTypeLookupMap.getCollectionOrEmpty(type));
			}
			return result;
		} else if (cachedTypeLookupMapParameterized == null) {
			cachedTypeLookupMapParameterized = new ListMap<>();
			return populateTypeLookupCache(types);
		} else if (cachedTypeLookupMapParameterized.getKeys().containsAll(types)) {
			List<List<String>> result = new ArrayList<>();
			for (String type : types) {
				result.add((List<String>) cachedTypeLookupMapParameterized.getCollectionOrEmpty(type));
			}
			return result;
		} else {
			return populateTypeLookupCache(types);
		}
	}

	/** Populates the cache with files for the given types, by fetching them from the index. */
	private List<List<String>> populateTypeLookupCache(Collection<String> types) throws StorageException {
		List<List<String>> files = typeIndex.getFilesForTypes(types);
		List<String> typeList = types.stream().toList();
		// Pairs types with results by position, relying on the index returning one list per type
		// in the collection's iteration order.
		for (int i = 0; i < types.size(); ++i) {
			cachedTypeLookupMapParameterized.addAll(typeList.get(i), files.get(i));
		}
		return files;
	}

	@Override
	public Collection<String> getAllFiles() throws StorageException {
		if (cachedAllFiles == null) {
			cachedAllFiles = typeIndex.getAllFiles();
		}
		return cachedAllFiles;
	}

	@Override
	public Collection<String> getFilesWithPathPrefix(String prefix) throws StorageException {
		// Each distinct prefix is fetched and cached as its own entry; results are not derived
		// from a cached shorter or longer prefix.
		if (cachedPrefixToFileMap == null) {
			cachedPrefixToFileMap = new ListMap<>();
			Collection<String> files = typeIndex.getFilesWithPathPrefix(prefix);
			cachedPrefixToFileMap.addAll(prefix, files);
			return files;
		} else if (cachedPrefixToFileMap.containsCollection(prefix)) {
			return cachedPrefixToFileMap.getCollectionOrEmpty(prefix);
		} else {
			Collection<String> files = typeIndex.getFilesWithPathPrefix(prefix);
			cachedPrefixToFileMap.addAll(prefix, files);
			return files;
		}
	}

	@Override
	public Map<String, ? extends TypeInfo> getUniformPathToTypesMap() throws StorageException {
		if (cachedUniformPathToTypesMap == null) {
			cachedUniformPathToTypesMap = typeIndex.getUniformPathToTypesMap();
			cachedUniformPathToTypesMapParameterized = new HashMap<>(cachedUniformPathToTypesMap);
		}
		return cachedUniformPathToTypesMap;
	}

	@Override
	public TypeInfo getTypeInfo(String uniformPath) throws StorageException {
		if (cachedUniformPathToTypesMap != null) {
			// Yields null for a path absent from the full snapshot.
			return cachedUniformPathToTypesMap.get(uniformPath);
		} else if (cachedUniformPathToTypesMapParameterized == null) {
			TypeInfo typeInfo = typeIndex.getTypeInfo(uniformPath);
			cachedUniformPathToTypesMapParameterized = new HashMap<>();
			// A null result is cached as well, and since containsKey is true for it, repeated
			// lookups of an unindexed path skip the store.
			cachedUniformPathToTypesMapParameterized.put(uniformPath, typeInfo);
			return typeInfo;
		} else if (cachedUniformPathToTypesMapParameterized.containsKey(uniformPath)) {
			return cachedUniformPathToTypesMapParameterized.get(uniformPath);
		} else {
			TypeInfo typeInfo = typeIndex.getTypeInfo(uniformPath);
			cachedUniformPathToTypesMapParameterized.put(uniformPath, typeInfo);
			return typeInfo;
		}
	}

}
