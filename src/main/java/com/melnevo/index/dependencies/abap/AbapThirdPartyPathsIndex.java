package com.melnevo.index.dependencies.abap;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps third-party ABAP objects (objects that are not part of the analyzed code, e.g. programs and function modules
 * of the SAP standard) to the path they were exported from, as read from the object paths files by the
 * {@link AbapThirdPartyPathsSynchronizer}. The key is the object type and the formatted object name
 * ({@link #buildKey(EAbapObjectType, String)}), the value the path (e.g. "prefix/ZPROG_NAME_EXAMPLE"). The path is
 * also the name of the dependency to the object.
 */
@Index(name = AbapThirdPartyPathsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { String.class })
public class AbapThirdPartyPathsIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "abap-third-party-paths";

	/**
	 * Separates the object type from the object name in a key. Formatted object names hold no '/' (namespace
	 * slashes become '!').
	 */
	private static final String KEY_SEPARATOR = "/";

	/** The paths by key. */
	private final ValueIndex<String> delegate;

	/** Constructor. */
	public AbapThirdPartyPathsIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/** Builds the key of the object of the given type and name. */
	public static String buildKey(EAbapObjectType objectType, String objectName) {
		return objectType.name() + KEY_SEPARATOR + AbapUtils.formatAbapIdentifier(objectName);
	}

	/** Returns the (formatted) object name of a key built by {@link #buildKey(EAbapObjectType, String)}. */
	public static String getObjectName(String key) {
		return StringUtils.getLastPart(key, KEY_SEPARATOR.charAt(0));
	}

	/** Returns the object type of a key built by {@link #buildKey(EAbapObjectType, String)}. */
	public static EAbapObjectType getObjectType(String key) {
		return EAbapObjectType.valueOf(StringUtils.getFirstPart(key, KEY_SEPARATOR.charAt(0)));
	}

	/** Stores the given paths by key, replacing former ones. */
	public void setPaths(PairList<String, String> pathsByKey) throws StorageException {
		delegate.setValues(pathsByKey);
	}

	/** Removes the entries of the given keys. */
	public void removePaths(Collection<String> keys) throws StorageException {
		delegate.removeValues(keys);
	}

	/** Removes all entries of the given object types. */
	public void removeEntriesForObjectTypes(Set<EAbapObjectType> objectTypes) throws StorageException {
		if (objectTypes.isEmpty()) {
			return;
		}
		delegate.removeEntriesStartingWith(objectTypes.stream().map(AbapThirdPartyPathsIndex::keyPrefix).toList());
	}

	/**
	 * Returns the entries (key to path) of each of the given object types. Every given type is in the result, with
	 * an empty map if it has no entries.
	 */
	public Map<EAbapObjectType, Map<String, String>> getAllKeysForTypes(Set<EAbapObjectType> objectTypes)
			throws StorageException {
		Map<EAbapObjectType, Map<String, String>> result = new EnumMap<>(EAbapObjectType.class);
		for (EAbapObjectType objectType : objectTypes) {
			Map<String, String> entries = new HashMap<>();
			for (Pair<String, String> entry : delegate.getEntriesStartingWith(keyPrefix(objectType))) {
				entries.put(entry.getFirst(), entry.getSecond());
			}
			result.put(objectType, entries);
		}
		return result;
	}

	/** Returns the paths of the given keys, in their order, with null for each key without entry. */
	public List<String> getObjectPathsForKeys(List<String> keys) throws StorageException {
		return delegate.getValues(keys);
	}

	/**
	 * Returns the dependency names (the paths) of the third-party objects with the given name, for each of the given
	 * object types that has such an object. The returned map may be changed by the caller.
	 */
	public Map<EAbapObjectType, String> buildThirdPartyTypeNames(String objectName,
			Set<EAbapObjectType> possibleObjectTypes) throws StorageException {
		List<EAbapObjectType> objectTypes = List.copyOf(possibleObjectTypes);
		List<String> paths = getObjectPathsForKeys(
				objectTypes.stream().map(objectType -> buildKey(objectType, objectName)).toList());
		Map<EAbapObjectType, String> result = new EnumMap<>(EAbapObjectType.class);
		for (int i = 0; i < objectTypes.size(); i++) {
			if (paths.get(i) != null) {
				result.put(objectTypes.get(i), paths.get(i));
			}
		}
		return result;
	}

	/** Returns the prefix of all keys of the given object type. */
	private static String keyPrefix(EAbapObjectType objectType) {
		return objectType.name() + KEY_SEPARATOR;
	}
}
