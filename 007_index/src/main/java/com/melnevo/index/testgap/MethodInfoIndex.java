package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Stores: Uniform path -> {@link MethodInfoContainer}.
 */
@Index(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = MethodInfoContainer.class)
public class MethodInfoIndex extends IndexBase implements IProjectIndex {

	/**
	 * The name of this index.
	 */
	public static final String INDEX_NAME = "tga-method-info";

	/** Prefix used to store cross-annotation info. */
	private static final String CROSS_ANNOTATION_INFO_PREFIX = "#ca#";

	/** Prefix used to store {@link MethodInfoContainer}s. */
	private static final String METHOD_INFO_CONTAINER_PREFIX = "#mc#";

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the data with additional cross-annotation information. */
	public MethodInfo getMethodInfoWithCrossAnnotationInfo(String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		MethodInfoContainer container = readContainerWithCrossAnnotationInfo(uniformPath);
		// A null return means that nothing is stored for this path.
		if (container == null) {
			return null;
		}
		// This may also be null when the container holds no method for the region.
		return container.getMethodInfo(region);
	}

	/**
	 * Retrieve the data from melnevo without cross-annotation information.
	 */
	private MethodInfoContainer readContainerWithoutCrossAnnotationInfo(String uniformPath) throws StorageException {
		return MethodInfoContainer
			.deserializeWithoutCrossAnnotations(store.getWithString(createMethodInfoContainerKey(uniformPath)));
	}

	private @Nullable MethodInfoContainer readContainerWithCrossAnnotationInfo(String uniformPath)
			throws StorageException {
		MethodInfoContainer baseContainer = readContainerWithoutCrossAnnotationInfo(uniformPath);
		if (baseContainer == null) {
			return null;
		}
		byte[] crossAnnotationData = store.getWithString(createCrossAnnotationInfoKey(uniformPath));
		baseContainer.deserializeAndAddCrossAnnotationInfo(crossAnnotationData);
		return baseContainer;
	}

	/** Get information about a {@link MethodInfo} with an {@link AssociatedMethodInfo} object. */
	public AssociatedMethodInfo getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(String uniformPath,
			OffsetBasedRegion region) throws StorageException {
		MethodInfo methodInfo = getMethodInfoWithCrossAnnotationInfo(uniformPath, region);
		if (methodInfo == null) {
			return null;
		}
		return new AssociatedMethodInfo(uniformPath, region, methodInfo);
	}

	/**
	 * Retrieve data stored with {@link MethodLocation} keys. Paths without stored data are skipped.
	 */
	public Map<MethodLocation, MethodInfo> getMethodInfoMapForExactPaths(
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		Map<MethodLocation, MethodInfo> methodInfos = new HashMap<>();

		List<String> allUniformPaths = uniformPathsAndRegions.extractFirstList();
		// Each distinct path is read once. Duplicates in the input still get one result each,
		// because the loop below goes over the full list.
		List<String> distinctUniformPaths = allUniformPaths.stream().distinct().collect(Collectors.toList());
		List<MethodInfoContainer> values = getMethodContainersWithCrossAnnotationInfo(distinctUniformPaths);
		// Both lists come from the same ordered distinct list, so the zip pairs each path with its
		// own container.
		Map<String, MethodInfoContainer> methodInfoContainers = CollectionUtils.zipAsMap(distinctUniformPaths, values);
		// Indices here refer to the original, non-deduplicated list, so every requested location
		// is looked up.
		for (int i = 0; i < allUniformPaths.size(); i++) {
			MethodInfoContainer methodInfoContainer = methodInfoContainers.get(allUniformPaths.get(i));
			if (methodInfoContainer != null) {
				String uniformPath = uniformPathsAndRegions.getFirst(i);
				OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
				MethodLocation methodLocation = new MethodLocation(uniformPath, region);
				// Several regions of the same path share one container object. The value may be
				// null when the container has no entry for that region.
				methodInfos.put(methodLocation, methodInfoContainer.getMethodInfo(region));
			}
		}
		return methodInfos;
	}

	/** Retrieves {@link  MethodInfoContainer}s with cross-annotation info for exact {@link String}-paths. */
	private List<MethodInfoContainer> getMethodContainersWithCrossAnnotationInfo(List<String> distinctUniformPaths)
			throws StorageException {
		List<String> keys = CollectionUtils.map(distinctUniformPaths, MethodInfoIndex::createMethodInfoContainerKey);
		List<MethodInfoContainer> methodInfoContainers = CollectionUtils
			.mapWithException(store.getWithStrings(keys), MethodInfoContainer::deserializeWithoutCrossAnnotations);

		loadCrossAnnotationInfoIntoMethodContainers(distinctUniformPaths, methodInfoContainers);
		return methodInfoContainers;
	}

	private void loadCrossAnnotationInfoIntoMethodContainers(List<String> distinctUniformPaths,
			List<MethodInfoContainer> methodInfoContainers) throws StorageException {
		// One batched read for all paths. Index i of annotationInfos, distinctUniformPaths and
		// methodInfoContainers must refer to the same path, so all three lists have to stay in the
		// same order.
		List<byte[]> annotationInfos = store
			.getWithStrings(CollectionUtils.map(distinctUniformPaths, MethodInfoIndex::createCrossAnnotationInfoKey));
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			// Paths with no stored container are skipped, and whatever is stored under their
			// cross-annotation key is ignored.
			if (methodInfoContainers.get(i) == null) {
				continue;
			}

			methodInfoContainers.get(i).deserializeAndAddCrossAnnotationInfo(annotationInfos.get(i));
		}
	}

	/** Get multiple {@link MethodInfoContainer}s for exact uniform paths. */
	public List<MethodInfoContainer> getMethodContainersWithoutCrossAnnotationInfo(List<String> uniformPaths)
			throws StorageException {
		return CollectionUtils.mapWithException(
				store.getWithStrings(CollectionUtils.map(uniformPaths, MethodInfoIndex::createMethodInfoContainerKey)),
				MethodInfoContainer::deserializeWithoutCrossAnnotations);
	}

	/**
	 * Re-organizes the {@link #getMethodContainersWithoutCrossAnnotationInfo(List)} output into a {@link Map} of
	 * {@link MethodInfoContainer}s mapped by their uniform paths. Duplicate uniform paths are removed first.
	 */
	public Map<String, MethodInfoContainer> getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
			List<String> uniformPaths) throws StorageException {
		// Deduplicating first keeps every path at a single index, so the loop below never
		// overwrites an entry.
		uniformPaths = new ArrayList<>(new HashSet<>(uniformPaths));
		List<MethodInfoContainer> values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		Map<String, MethodInfoContainer> result = new HashMap<>(uniformPaths.size());
		// Deduplication goes through a HashSet, so the order of the keys in the result differs
		// from the order of the input.
		for (int i = 0; i < uniformPaths.size(); i++) {
			result.put(uniformPaths.get(i), values.get(i));
		}
		return result;
	}

	/**
	 * Get all {@link AssociatedMethodInfo}s for a given path prefix in the {@link #INDEX_NAME}, including the cross annotation info.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		PairList<String, MethodInfoContainer> entriesStartingWith = getMethodInfoContainerEntriesWithUniformPathPrefix(
				uniformPathPrefix);
		// The two extracted lists keep the scan order, so paths and containers stay index-aligned
		// while the cross-annotation info is loaded in place.
		loadCrossAnnotationInfoIntoMethodContainers(entriesStartingWith.extractFirstList(),
				entriesStartingWith.extractSecondList());
		return convertToAssociatedMethodInfos(entriesStartingWith);
	}

	/**
	 * Retrieve all {@link MethodInfoContainer}s and their uniform paths stored in the {@link #INDEX_NAME} for a given
	 * prefix.
	 */
	private PairList<String, MethodInfoContainer> getMethodInfoContainerEntriesWithUniformPathPrefix(
			String uniformPathPrefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(createMethodInfoContainerKey(uniformPathPrefix), (key, value) -> {
			// The scan callback may be invoked from several threads, so writes to the shared list
			// are serialized. The order of the entries depends on the scan and is not guaranteed.
			synchronized (entries) {
				entries.add(key, value);
			}
		});
		PairList<String, MethodInfoContainer> results = new PairList<>();
		for (int i = 0; i < entries.size(); i++) {
			// The "#mc#" prefix is stripped so that callers receive plain uniform paths. For
			// example, "#mc#src/A.java" becomes "src/A.java".
			results.add(removeMethodInfoContainerPrefix(StringUtils.bytesToString(entries.getFirst(i))),
					MethodInfoContainer.deserializeWithoutCrossAnnotations(entries.getSecond(i)));
		}
		return results;
	}

	/**
	 * Get multiple {@link AssociatedMethodInfo}s from the database for specific uniform paths. Optionally includes the
	 * cross-annotation information.
	 */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPaths(List<String> uniformPaths,
			boolean includeCrossAnnotationInformation) throws StorageException {
		if (includeCrossAnnotationInformation) {
			return getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths);
		}
		return getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPaths);
	}

	/** Retrieve {@link AssociatedMethodInfo}s, skipping the cross-annotation information. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
			List<String> uniformPaths) throws StorageException {
		List<MethodInfoContainer> values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		return convertToAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	/** Retrieve {@link AssociatedMethodInfo}s, including the cross-annotation information. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
			List<String> uniformPaths) throws StorageException {
		List<MethodInfoContainer> values = getMethodContainersWithCrossAnnotationInfo(uniformPaths);
		return convertToAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	/** Query additional information from Melnevo for specific {@link MethodLocation}s. */
	public Set<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsAndRegions(
			Collection<MethodLocation> methodLocations, boolean includeCrossAnnotationInformation)
			throws StorageException {
		Map<String, List<MethodLocation>> methodLocationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));

		// The key set is copied into a list once, so index i of the containers and the path list
		// stay aligned.
		List<String> uniformPaths = new ArrayList<>(methodLocationsByUniformPath.keySet());
		List<MethodInfoContainer> values;
		if (includeCrossAnnotationInformation) {
			values = getMethodContainersWithCrossAnnotationInfo(uniformPaths);
		} else {
			values = getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		}

		Set<AssociatedMethodInfo> associatedMethodInfos = new HashSet<>();

		for (int i = 0; i < values.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			MethodInfoContainer container = values.get(i);
			if (container == null) {
				continue;
			}
			for (MethodLocation methodLocation : methodLocationsByUniformPath.get(uniformPath)) {
				OffsetBasedRegion region = methodLocation.getRegion();
				MethodInfo methodInfo = container.getMethodInfo(region);
				// A stored container without the requested region fails the whole call instead of
				// dropping that location.
				if (methodInfo == null) {
					throw new StorageException(
							"No method with region " + region + " found for " + uniformPath + ". "
									+ "This can happen when the project is in analysis, and the retrieved data is inconsistent. "
									+ "The error should disappear when the analysis is finished for the selected branch.");

				}
				associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			}
		}
		return associatedMethodInfos;
	}

	/**
	 * Saves the provided data for the method identified by the uniform path and region in the database. If information
	 * for this path is already in the database, it is merged with the provided data.
	 */
	public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
			throws StorageException {
		MethodInfoContainer container = new MethodInfoContainer(region, methodInfo);
		setOrMergeMethodInfoContainer(uniformPath, container);
	}

	/** See {@link #setMethodInfo(String, OffsetBasedRegion, MethodInfo)}. */
	private void setOrMergeMethodInfoContainer(String uniformPath, MethodInfoContainer newValue)
			throws StorageException {
		// The existing data is read with its cross-annotation info, because setMethodContainer
		// rewrites both keys and a plain read would clear the stored cross-annotation info.
		MethodInfoContainer oldValue = readContainerWithCrossAnnotationInfo(uniformPath);
		if (oldValue != null) {
			newValue = MethodInfoContainer.merge(oldValue, newValue);
		}

		setMethodContainer(uniformPath, newValue);
	}

	/**
	 * Deletes all information for methods with these bounds in the given path. If no more methods exist for a path, the
	 * path is removed.
	 */
	public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions) throws StorageException {
		// Cross-annotation info is loaded first, because the rewrite below stores both keys again.
		MethodInfoContainer container = readContainerWithCrossAnnotationInfo(uniformPath);
		if (container == null) {
			return;
		}
		regions.forEach(container::removeMethodInfo);
		// When the last region is removed, both keys for the path are deleted instead of storing
		// an empty container.
		if (container.isEmpty()) {
			removeValues(Collections.singletonList(uniformPath));
		} else {
			setMethodContainer(uniformPath, container);
		}
	}

	/** Creates the storage key for the cross-annotation info of the given path or path prefix. */
	@VisibleForTesting
	public static @NonNull String createCrossAnnotationInfoKey(String pathOrPathPrefix) {
		return CROSS_ANNOTATION_INFO_PREFIX + pathOrPathPrefix;
	}

	/** Creates the storage key for the {@link MethodInfoContainer} of the given path or path prefix. */
	@VisibleForTesting
	public static @NonNull String createMethodInfoContainerKey(String pathOrPathPrefix) {
		return METHOD_INFO_CONTAINER_PREFIX + pathOrPathPrefix;
	}

	/** See {@link #createMethodInfoContainerKey}. */
	private static String removeMethodInfoContainerPrefix(String key) {
		return StringUtils.stripPrefix(key, METHOD_INFO_CONTAINER_PREFIX);
	}

	/** Extracts the distinct uniform paths from the given storage keys by stripping their prefix. */
	public static List<String> getUniformPathsFromDelta(List<String> deltaKeys) {
		// This assumes every key begins with the "#mc#" prefix. Its length, 4, is cut off without
		// checking, so a "#ca#" key would also lose its first four characters. Keys that map to
		// the same path collapse into one entry.
		return deltaKeys.stream().map(key -> key.substring(MethodInfoIndex.METHOD_INFO_CONTAINER_PREFIX.length()))
				.distinct().collect(Collectors.toList());
	}

	/** Overwrites the {@link MethodInfoContainer} for a specific uniform path in the database. */
	public void setMethodContainer(String uniformPath, MethodInfoContainer container) throws StorageException {
		setMethodContainers(PairList.from(uniformPath, container));
	}

	/**
	 * Overwrites the entries in {@link #INDEX_NAME} for each {@link String} uniform path key mapping to a
	 * {@link MethodInfoContainer} in {@code methodContainersByUniformPath}.
	 */
	public void setMethodContainers(PairList<String, MethodInfoContainer> methodContainersByUniformPath)
			throws StorageException {
		// Each path yields two entries, a container key and a cross-annotation key, so the list is
		// presized to twice the input size.
		PairList<String, byte[]> values = new PairList<>(methodContainersByUniformPath.size() * 2);
		for (Pair<String, MethodInfoContainer> entry : methodContainersByUniformPath) {
			values.add(createMethodInfoContainerKey(entry.getFirst()),
					entry.getSecond().serializeWithoutCrossAnnotations());

			// Cross-annotation info goes under its own "#ca#" key, separate from the "#mc#"
			// container key, which lets the plain readers skip it without deserializing it.
			values.add(createCrossAnnotationInfoKey(entry.getFirst()), entry.getSecond().serializeCrossAnnotationInfo());
		}
		store.putWithStrings(values);
	}

	/**
	 * Get all {@link AssociatedMethodInfo} for each entry in the {@link PairList}. If a {@link MethodInfoContainer} is
	 * <code>null</code>, it is assumed that the method info container does not exist, and it is skipped.
	 */
	private static List<AssociatedMethodInfo> convertToAssociatedMethodInfos(
			PairList<String, MethodInfoContainer> containers) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (Pair<String, MethodInfoContainer> container : containers) {
			// A null container means that nothing is stored for that path, so it contributes no
			// entries.
			if (container.getSecond() == null) {
				continue;
			}
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
				associatedMethodInfos
						.add(new AssociatedMethodInfo(container.getFirst(), entry.getKey(), entry.getValue()));
			}
		}
		return associatedMethodInfos;
	}

	/**
	 * Generates the key for the object in the db as string: path + "#!#" + region.start + "#!#" + region.end
	 */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		// Example: path "src/A.java" with a region from 10 to 42 gives the key
		// "src/A.java#!#10#!#42".
		return uniformPath + "#!#" + region.getStart() + "#!#" + region.getEnd();
	}

	/**
	 * Reverses the process of {@link #makeKeyFromPathAndRegion}.
	 */
	public static OffsetBasedRegion getRegion(String key) {
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key);

		// parts[1] and parts[2] are the start and end offsets. A key with fewer than three parts
		// throws, and so does a non-numeric offset.
		return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	/**
	 * Reverses the process of {@link #makeKeyFromPathAndRegion}.
	 */
	public static String getUniformPathFromKey(String key) {
		// The limit of 2 cuts at the first separator only, so everything after it is kept together
		// and not split further.
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
	}

	/**
	 * Reverses the process of {@link #makeKeyFromPathAndRegion}.
	 */
	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegionFromKey(String key) {
		return new Pair<>(getUniformPathFromKey(key), getRegion(key));
	}

	/**
	 * Retrieve all entries from the database with corresponding uniform path and {@link MethodInfoContainer}.
	 */
	public PairList<String, MethodInfoContainer> getAllEntries() throws StorageException {
		// An empty prefix makes the scan match every "#mc#" key, which returns all containers on
		// this branch.
		PairList<String, MethodInfoContainer> entries = getMethodInfoContainerEntriesWithUniformPathPrefix("");
		loadCrossAnnotationInfoIntoMethodContainers(entries.extractFirstList(), entries.getSecondList());
		return entries;
	}

	public void removeValues(List<String> uniformPaths) throws StorageException {
		// Both the container key and the cross-annotation key are removed for each path, so
		// neither is left behind.
		List<String> removalKeys = CollectionUtils.unionList(
				CollectionUtils.map(uniformPaths, MethodInfoIndex::createMethodInfoContainerKey),
				CollectionUtils.map(uniformPaths, MethodInfoIndex::createCrossAnnotationInfoKey));
		store.removeWithStrings(removalKeys);
	}

	/**
	 * Returns all keys for method info container entries, without the {@link #METHOD_INFO_CONTAINER_PREFIX}
	 */
	public List<String> getAllMethodInfoContainerKeys() throws StorageException {
		List<String> result = new ArrayList<>();
		store.scanKeys(createMethodInfoContainerKey(""), (key, value) -> {
			// Guarded for the same reason as in the scan above: the callback may run concurrently.
			synchronized (result) {
				result.add(removeMethodInfoContainerPrefix(StringUtils.bytesToString(key)));
			}
		});
		return result;
	}
}
