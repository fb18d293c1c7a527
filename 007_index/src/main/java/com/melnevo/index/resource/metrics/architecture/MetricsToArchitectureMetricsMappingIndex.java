package com.melnevo.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * If regular file metrics are in a component of an architecture we copy these metrics and assign them to an
 * artificial architecture file. This index tracks which regular file is mapped to which architecture file in which
 * component.
 */
@Index(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class MetricsToArchitectureMetricsMappingIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "metric-to-arch-mapping";

	/**
	 * Separator for the mapping key.
	 * 
	 * Append an arbitrary string to the subsequent path, so that the two paths are never matched as prefix.
	 */
	public static final String SEPARATOR = "<-sep->";

	/** Placeholder item for component and file that were checked to path lookup but were not matched. */
	public static final String NO_MAPPINGS = "--NO_MAPPING--";

	// Stores only keys; each key is a whole mapping of the form "from<-sep->to", with no value
	// attached.
	private final KeysOnlyIndex<String> delegate;

	/** Constructor */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		this.delegate = new KeysOnlyIndex(store);
	}

	/**
	 * @see MetricsToArchitectureMetricsMappingIndex#SEPARATOR
	 * @see MetricsToArchitectureMetricsMappingIndex#splitMapping(String)
	 */
	private static String createMapping(String path1, String path2) {
		// No escaping is done, so a path that itself contains the separator would make the key
		// ambiguous when split.
		return path1 + SEPARATOR + path2;
	}

	/**
	 * @see MetricsToArchitectureMetricsMappingIndex#SEPARATOR
	 * @see MetricsToArchitectureMetricsMappingIndex#createMapping(String, String)
	 */
	public static String[] splitMapping(String mapping) {
		// A limit of 2 splits only at the first separator, so any later separator stays inside the
		// second element. A key without a separator yields a one-element array.
		return mapping.split(SEPARATOR, 2);
	}

	/** Add new index entries that map between {@code componentRelativePath} and {@code uniformPath} */
	public void setMappedPaths(List<String> mappedPaths) throws StorageException {
		delegate.storeKeys(mappedPaths);
	}

	/** Remove mappings. */
	public void removeMappings(List<String> mappings) throws StorageException {
		delegate.removeKeys(mappings);
	}

	/**
	 * Returns all paths starting with {@code startingWith}
	 * 
	 * @return List of keys
	 */
	public List<String> getMappingsStartingWith(@NonNull String startingWith) throws StorageException {
		// Prefix match on raw keys: "a/b" also matches keys starting with "a/bc", so callers
		// should pass a prefix that ends where a path element ends.
		return delegate.streamKeysStartingWith(startingWith).collect(Collectors.toList());
	}

	/**
	 * @return List of keys that start with any of the input parameters
	 */
	public List<String> getMappingsStartingWith(List<String> startsWithList) throws StorageException {
		// Results are simply concatenated, so overlapping prefixes can return the same key more
		// than once.
		List<String> mappingKeys = new ArrayList<>();
		for (String startsWith : startsWithList) {
			mappingKeys.addAll(getMappingsStartingWith(startsWith));
		}
		return mappingKeys;
	}

	/**
	 * Removes all mappings of the given architectures.
	 */
	public void removeArchitectureMetricData(List<String> currentArchitectures) throws StorageException {
		for (String architecturePath : currentArchitectures) {
			// Both directions are removed, because getAllMappingsForArchitecture adds the inverted
			// key of every match it finds.
			removeMappings(getAllMappingsForArchitecture(architecturePath));
		}
	}

	/**
	 * Creates two mappings for each {@code matchedUniformPath} (bidirectional). Expected to be called after a match
	 * between a component-relative path and a uniform path is found.
	 */
	public static List<String> createMappings(String componentRelativePath, Collection<String> matchedUniformPaths) {
		ArrayList<String> mappings = new ArrayList<>();
		for (String matchedUniformPath : matchedUniformPaths) {
			// Both keys are stored, so that either path can be found by a prefix scan: the uniform
			// path to find its architecture copies, and the combined path to find its source.
			String combinedPath = ArchitectureMetricsUtils.getCombinedPath(componentRelativePath, matchedUniformPath);
			mappings.add(MetricsToArchitectureMetricsMappingIndex
					.createMapping(matchedUniformPath, combinedPath));
			mappings.add(MetricsToArchitectureMetricsMappingIndex
					.createMapping(combinedPath, matchedUniformPath));
		}
		return mappings;
	}

	/** Swap the two paths in the key. */
	private static String invertKey(String key) {
		// Assumes the key contains the separator; otherwise split[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] split = splitMapping(key);
		return MetricsToArchitectureMetricsMappingIndex.createMapping(split[1], split[0]);
	}

	/** Returns all keys of mapped components of architecture {@code architectureName} */
	public List<String> getAllMappingsForArchitecture(String architectureName) throws StorageException {
		// Only keys whose first path is under the architecture root are found by prefix. Their
		// reverse partners are rebuilt by inversion instead of being scanned for.
		String searchPath = ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES + "/" + architectureName;
		List<String> mappingKeys = getMappingsStartingWith(searchPath);
		// The inverted keys are computed from the list before it is extended, so the result holds
		// each found key followed by its reverse.
		mappingKeys.addAll(CollectionUtils.map(mappingKeys, MetricsToArchitectureMetricsMappingIndex::invertKey));
		return mappingKeys;
	}
}
