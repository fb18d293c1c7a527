/*
 * Serves code paths from the "dir" container index but hides architecture files and work item
 * paths. Container lookups prune the resolved info in place, and child-type listings filter the
 * base map by key, so both routes apply the same two exclusions. Resource-type lookups and batch
 * container lookups are inherited unchanged and are not filtered.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.wia.WiaUtils;

import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A strategy that filters architecture files and work item paths.
 */
public class CodeResourceResolutionStrategy extends IndexResourceResolutionStrategyBase {

	private final ProjectStorageSystem projectStorageSystem;

	public CodeResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		ContainerInfo containerInfo = super.getContainerInfoForPath(uniformPath, historyAccessOption);
		// Null means no container exists at the path. The root path never arrives here as null,
		// because the base class substitutes an empty root container.
		if (containerInfo != null) {
			// Both removals act on the object the base returned, and that object is what this
			// method returns.
			containerInfo.removeMatchingChildren(UniformPathUtils::isArchitectureFile);
			containerInfo.removeMatchingChildren(WiaUtils::isWorkItemPath);
		}
		return containerInfo;
	}

	@Override
	protected ContainerIndex openIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
	}

	@Override
	protected Map<String, EResourceType> getChildTypes(String uniformPath, ContainerIndex index) throws StorageException {
		// The result is a new map built from the base map's entries. An entry stays only if its
		// child path passes both checks.
		return super.getChildTypes(uniformPath, index).entrySet().stream()
				.filter(entry -> !UniformPathUtils.isArchitectureFile(entry.getKey())).filter(
						entry -> !WiaUtils.isWorkItemPath(entry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
