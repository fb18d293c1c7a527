/*
 * Implements every resolution query on top of a single ContainerIndex, which subclasses supply
 * through openIndex. Each public method opens the index anew for the requested history option and
 * delegates one lookup to it. Batch lookups pass the paths as strings and return the list the
 * index yields. Child types come from the parent container's children, and subclasses may override
 * getChildTypes to filter them.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.utils.EResourceType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public abstract class IndexResourceResolutionStrategyBase implements IResourceResolutionStrategy {

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Routed through the static helper so the root-path fallback applies to single lookups.
		return getContainerInfoForPath(uniformPath, openIndex(historyAccessOption));
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The batch path calls the index directly and skips the root fallback, so the root's entry
		// is whatever the index returns.
		return openIndex(historyAccessOption)
				.getContainers(uniformPaths.stream().map(UniformPath::toString).collect(Collectors.toList()));
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(historyAccessOption).getResourceType(uniformPath.toString());
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath, boolean includeChildFullPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ContainerIndex index = openIndex(historyAccessOption);
		return getChildTypes(uniformPath.toString(), index);
	}

	protected abstract ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException;

	protected Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index)
			throws StorageException {
		ContainerInfo parentInfo = index.getContainer(uniformPath);
		// A missing parent gives an empty map rather than null, so callers can iterate the result
		// without checking it.
		if (parentInfo == null) {
			return CollectionUtils.emptyMap();
		}
		return parentInfo.getChildrenWithResourceType();
	}

	private static ContainerInfo getContainerInfoForPath(UniformPath uniformPath, ContainerIndex index)
			throws StorageException {
		String path = uniformPath.toString();
		ContainerInfo container = index.getContainer(path);
		// Only the empty string, which is the root path, gets the fallback. Any other missing path
		// returns null.
		if (container == null && path.isEmpty()) {
			// the root path always yields a container, even if the index has none yet
			container = new ContainerInfo("");
		}
		return container;
	}

}
