package com.melnevo.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores and answers queries about the {@link EExtendedResourceType} of a given path. Implementation detail: path
 * handling is completely left to the underlying {@link ValueIndex}
 */
@Index(name = ExtendedResourceTypeIndex.INDEX_NAME, options = {EStorageOption.BRANCHED})
public class ExtendedResourceTypeIndex implements IProjectIndex {

	/** The delegate index */
	private final ValueIndex<EnumSet<EExtendedResourceType>> delegateIndex;

	/** Internal name of this index */
	public static final String INDEX_NAME = "ext-resource-type";

	/** Constructor */
	public ExtendedResourceTypeIndex(IStore store) {
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Determines whether the given uniform path is test code according to the data in the index. */
	public boolean isTestCode(String uniformPath) throws StorageException {
		return hasResourceType(uniformPath, EExtendedResourceType.TEST_CODE);
	}

	/**
	 * Looks up the resource type of the given uniform path in the index and returns true if it matches.
	 */
	private boolean hasResourceType(String uniformPath, EExtendedResourceType resourceType) throws StorageException {
		return getResourceTypes(uniformPath).contains(resourceType);
	}

	/**
	 * Retrieves the resource types of the given uniform path from the index, or the default value EnumSet.noneOf if
	 * there is no such value.
	 */
	public EnumSet<EExtendedResourceType> getResourceTypes(String uniformPath) throws StorageException {
		// A path with no stored value yields a fresh empty set, never null, so callers can test
		// membership without a null check.
		return Optional.ofNullable(delegateIndex.getValue(uniformPath)).orElse(EnumSet.noneOf(EExtendedResourceType.class));
	}

	/**
	 * Retrieves the resource types of the given uniform paths from the index, or the default value EnumSet.noneOf if
	 * there is no such value.
	 */
	public List<EnumSet<EExtendedResourceType>> getAllResourceTypes(List<String> uniformPaths) throws StorageException {
		List<EnumSet<EExtendedResourceType>> result = new ArrayList<>();
		// The delegate returns one entry per requested path in the same order, with null for paths
		// that have no value.
		List<EnumSet<EExtendedResourceType>> values = delegateIndex.getValues(uniformPaths);
		for (EnumSet<EExtendedResourceType> value : values) {
			// Nulls are replaced by an empty set so the result has exactly one non-null entry per
			// input path, keeping positions aligned with the input list.
			result.add(Optional.ofNullable(value).orElse(EnumSet.noneOf(EExtendedResourceType.class)));
		}
		return result;
	}

	/**
	 * Determines whether the given uniform paths point to test code according to the data in the index.
	 */
	public List<Boolean> isTestCode(List<String> uniformPaths) throws StorageException {
		List<Boolean> result = new ArrayList<>();
		List<EnumSet<EExtendedResourceType>> values = getAllResourceTypes(uniformPaths);
		for (EnumSet<EExtendedResourceType> value : values) {
			// The result list is positionally aligned with the input paths, so index i answers for
			// uniformPaths.get(i).
			result.add(value.contains(EExtendedResourceType.TEST_CODE));
		}
		return result;
	}

	/**
	 * Given a list of uniform paths, this method returns the uniform paths that represent test code.
	 */
	public Set<String> getTestCodePaths(List<String> uniformPaths) throws StorageException {
		Set<String> testUniformPaths = new HashSet<>();
		List<Boolean> isTestCode = isTestCode(uniformPaths);
		// Relies on isTestCode returning one flag per path in input order; duplicate input paths
		// collapse into one set entry.
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (isTestCode.get(i)) {
				testUniformPaths.add(uniformPaths.get(i));
			}
		}
		return testUniformPaths;
	}

	/**
	 * Returns the uniform paths that represent test code.
	 */
	public Set<UniformPath> getTestCodePaths(Collection<UniformPath> uniformPaths) throws StorageException {
		// Lookups use the resolved code path, but the original UniformPath objects are returned,
		// so callers get back the same instances they passed in.
		List<Boolean> isTestCode = isTestCode(uniformPaths.stream().map(UniformPath::resolveToCodePath).map(UniformPath::toString).toList());
		Set<UniformPath> result = new HashSet<>();
		// Pairs each original path with its flag by position, which holds because the stream keeps
		// the collection's iteration order.
		CollectionUtils.forEach(uniformPaths, isTestCode, (path, isTest) -> {
			if (isTest) {
				result.add(path);
			}
		});

		return result;
	}

	/** Removes all {@link EExtendedResourceType}s stored for the given uniformPaths. */
	public void removeEntries(Collection<String> uniformPaths) throws StorageException {
		delegateIndex.removeValues(uniformPaths);
	}

	/**
	 * Sets the given uniform path to represent test code
	 */
	public void setTestCode(String uniformPath) throws StorageException {
		addResourceType(uniformPath, EExtendedResourceType.TEST_CODE);
	}

	/**
	 * Adds the given {@link EExtendedResourceType} to the resource type of the given uniform path in the index.
	 * If an existing resource type can be retrieved from the index, the new resource type is added.
	 */
	public void addResourceType(String uniformPath, EExtendedResourceType resourceType) throws StorageException {
		// An existing set is unioned with the new type rather than replaced, so types added
		// earlier are kept and repeated adds are harmless.
		delegateIndex.setOrMergeValue(uniformPath, EnumSet.of(resourceType),
				(existing, added) -> CollectionUtils.enumUnionSet(existing, added));
	}

	/**
	 * Adds the given {@link EExtendedResourceType} to the resource type of the given uniform paths in the index.
	 * If an existing resource type can be retrieved from the index, the new resource type is added.
	 */
	public void addResourceType(List<String> uniformPaths, EExtendedResourceType resourceType) throws StorageException {
		PairList<String, EnumSet<EExtendedResourceType>> values = new PairList<>();
		for (String uniformPath : uniformPaths) {
			values.add(uniformPath, EnumSet.of(resourceType));
		}
		// Each path is merged independently with the same union rule as the single-path variant.
		delegateIndex.setOrMergeValues(values, (existing, added) -> CollectionUtils.enumUnionSet(existing, added));
	}

	/**
	 * Returns all entries in this index.
	 */
	public PairList<String, EnumSet<EExtendedResourceType>> getAllEntries() throws StorageException {
		return delegateIndex.getAllEntries();
	}
}
