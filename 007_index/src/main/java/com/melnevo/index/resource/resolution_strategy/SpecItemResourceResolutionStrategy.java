/*
 * Resolves specification item paths by querying the "dir" container index opened at several
 * history options and combining the answers. Given the paths, the expander turns one requested
 * option into a list, and one index is opened per option. Containers are merged child by child,
 * resource types take the highest ordinal, and child-type maps are unioned, with later indices
 * overwriting earlier keys.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.retrieval_strategy.WorkItemHistoryAccessOptionExpander;
import com.melnevo.index.resource.utils.EResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A strategy to retrieve specification items for the requested timestamps.
 */
public class SpecItemResourceResolutionStrategy implements IResourceResolutionStrategy {

	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * Built once from the same storage system. It decides which history options a query spans.
	 */
	private final WorkItemHistoryAccessOptionExpander historyAccessOptionExpander;

	public SpecItemResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
		historyAccessOptionExpander = new WorkItemHistoryAccessOptionExpander(projectStorageSystem);
	}

	private ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(
				ContainerIndex.class,
				"dir",
				historyAccessOption
		);
	}

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		List<ContainerIndex> indices = openIndices(List.of(uniformPath), historyAccessOption);
		return getContainerInfoForPath(uniformPath, indices);
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
														 HistoryAccessOption historyAccessOption) throws StorageException {
		// Indices are opened once for the whole batch and shared by all paths, so the expansion is
		// computed over every requested path together.
		List<ContainerIndex> indices = openIndices(uniformPaths, historyAccessOption);
		List<ContainerInfo> result = new ArrayList<>(uniformPaths.size());
		for (UniformPath uniformPath : uniformPaths) {
			result.add(getContainerInfoForPath(uniformPath, indices));
		}
		return result;
	}

	private static ContainerInfo getContainerInfoForPath(
			UniformPath uniformPath,
			List<ContainerIndex> indices
	) throws StorageException {
		String path = uniformPath.toString();
		ContainerInfo container = null;
		for (ContainerIndex index : indices) {
			// Folds left over the indices. A path absent from every index stays null. A path found
			// in exactly one index returns that index's object unmerged.
			container = mergeContainers(container, index.getContainer(path));
		}
		return container;
	}

	private static ContainerInfo mergeContainers(ContainerInfo one, ContainerInfo two) {
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}
		// Merging builds a new container, so neither source is modified.
		ContainerInfo info = new ContainerInfo(one.getUniformPath());
		for (ContainerInfo source : List.of(one, two)) {
			for (String child : source.getChildren()) {
				// The second source is visited after the first, so for a child present in both,
				// the last call carries the second source's hash.
				info.insertOrUpdateChildElementWithHash(child, source.getHash(child));
			}
			// A non-empty deepest path from either source is taken. The second source's value wins
			// when both have one.
			if (!source.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
				info.setDeepestRelativePathWithMoreThanOneChild(source.getDeepestRelativePathWithMoreThanOneChild());
			}
		}
		// For example, one child from each source gives two children, and the deepest path is
		// reset to empty.
		if (info.getChildren().size() > 1) {
			// children were merged, hierarchy is no longer known
			info.setDeepestRelativePathWithMoreThanOneChild("");
		}
		return info;
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		EResourceType result = EResourceType.UNKNOWN;
		for (ContainerIndex index : openIndices(List.of(uniformPath), historyAccessOption)) {
			EResourceType resourceType = index.getResourceType(uniformPath.toString());
			// Keeps whichever type has the greater ordinal across all indices. A tie keeps the
			// earlier one, and with no indices the result stays UNKNOWN.
			result = result.ordinal() < resourceType.ordinal() ? resourceType : result;
		}
		return result;
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
																   boolean includeChildFullPath,
																   HistoryAccessOption historyAccessOption)
			throws StorageException {
		Map<String, EResourceType> result = new HashMap<>();
		for (ContainerIndex index : openIndices(List.of(uniformPath), historyAccessOption)) {
			// putAll lets a later index overwrite the type an earlier one gave for the same key.
			result.putAll(getChildTypes(uniformPath, includeChildFullPath, index));
		}
		return result;
	}

	private static Map<String, EResourceType> getChildTypes(
			UniformPath uniformPath,
			boolean includeChildFullPath,
			ContainerIndex index
	) throws StorageException {
		ContainerInfo parentInfo = index.getContainer(uniformPath.toString());
		if (parentInfo == null) {
			// WorkItem not found
			return CollectionUtils.emptyMap();
		}
		// Keys default to the full child path from the index. Without includeChildFullPath, the
		// parent path followed by SEPARATOR is stripped, so a child written as the parent,
		// SEPARATOR, then c becomes c.
		Function<Pair<String, EResourceType>, String> keyMapper = ImmutablePair::getFirst;
		if (!includeChildFullPath) {
			keyMapper = keyMapper.andThen(path -> StringUtils.stripPrefix(path,
					uniformPath + UniformPathUtils.SEPARATOR));
		}
		// Types are fetched for all children in one call. toMap throws if two children map to the
		// same key.
		return index.getResourceTypes(new ArrayList<>(parentInfo.getChildren()))
				.stream()
				.collect(Collectors.toMap(keyMapper, ImmutablePair::getSecond));
	}

	private @NonNull List<ContainerIndex> openIndices(
			List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption
	) throws StorageException {
		// The expansion also receives the paths, so which indices get opened can depend on the
		// requested items.
		List<HistoryAccessOption> historyAccessOptions = historyAccessOptionExpander.expandHistoryAccessOption(
				uniformPaths,
				historyAccessOption);
		// Indices are opened in the order of the expanded options, and that order decides which
		// values win in the merges above.
		return CollectionUtils.mapWithException(historyAccessOptions, this::openIndex);
	}
}
