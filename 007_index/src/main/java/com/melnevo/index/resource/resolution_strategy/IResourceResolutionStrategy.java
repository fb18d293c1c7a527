package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.utils.EResourceType;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resolves containers, resource types and child types for uniform paths based on the indexes where the
 * corresponding resources are stored.
 */
public interface IResourceResolutionStrategy {

	/**
	 * Returns the container info for the uniform path, null if it does not refer to a valid container
	 */
	ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Returns the container infos for the uniform paths. Guaranteed to be at the same position as corresponding paths
	 * from the input. Elements of the returned list may be null.
	 */
	List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Returns the resource type the backing index reports for the uniform path at the given
	 * history point.
	 */
	EResourceType getResourceTypeForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * @param includeChildFullPath
	 * 		if true, for each child its full {@link UniformPath} is included, otherwise it will be
	 * 		the last segment of its {@link UniformPath}
	 */
	Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath, boolean includeChildFullPath,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
