package com.melnevo.index.resource;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public abstract class ContainerSynchronizerBase extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The index which this synchronizer updates */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "dir")
	private ContainerIndex containerIndex;

	/** All files and directories that were modified / added to the index. */
	private final Map<String, ContainerInfo> containersByPath = new HashMap<>();

	private final Set<String> deletedPaths = new HashSet<>();


	/** Insert all parent containers. */
	private static void insertParentContainerPaths(List<String> paths, Set<String> containerPaths) {
		for (String path : paths) {
			// Climbs toward the root and stops at the first ancestor already in the set, because
			// everything above it was added along with it.
			do {
				path = UniformPathUtils.getParentPath(path);
			} while (containerPaths.add(path));
		}
	}

	/** Rebuilds the container index on changed root elements. */
	@Override
	public void execute() throws StorageException {
		List<String> addedOrChangedKeys = getAddedOrChangedFiles();
		// Hashes line up with addedOrChangedKeys by index, and the loop below relies on that.
		List<String> contentHashes = getContentHashesForAddedOrChangedKeys(addedOrChangedKeys);

		// Loads every ancestor of every added, changed or deleted key before any change, so the
		// updates below work on stored state.
		loadExistingContainers(addedOrChangedKeys);

		// Deletions run before additions, so a key that is both deleted and re-added is present at
		// the end.
		for (String elementPath : getDeletedKeys()) {
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			ContainerInfo container = containersByPath.get(parentPath);
			if (container != null) {
				container.deleteChild(elementPath);
				// May cascade up and remove ancestors that become empty. The root is never
				// removed.
				deleteContainerIfEmpty(container);
			}
			updateDeepPathLinks(elementPath);
		}

		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			String elementPath = addedOrChangedKeys.get(i);
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			// Creates any missing ancestors and links each one into its parent as a container
			// child.
			getOrCreateContainer(parentPath)
					.insertOrUpdateChildElementWithHash(elementPath, contentHashes.get(i));
			updateDeepPathLinks(elementPath);
		}

		writeToIndex();
	}

	protected abstract List<String> getDeletedKeys() throws StorageException;

	/**
	 * Ensures that the minimal required interior containers exist in the {@link #containersByPath} cache.
	 * No container will be created.
	 */
	private void loadExistingContainers(List<String> addedOrChangedKeys) throws StorageException {
		Set<String> containerPaths = new HashSet<>();
		insertParentContainerPaths(addedOrChangedKeys, containerPaths);
		List<String> deletedKeys = getDeletedKeys();
		insertParentContainerPaths(deletedKeys, containerPaths);
		LOGGER.info(
				"Delta of size " + (addedOrChangedKeys.size() + deletedKeys.size()) + " caused " + containerPaths.size() + " container paths.");

		for (ContainerInfo container : containerIndex.getContainers(new ArrayList<>(containerPaths))) {
			if (container != null) {
				containersByPath.put(container.getUniformPath(), container);
			}
		}
	}

	protected abstract List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException;

	protected abstract List<String> getAddedOrChangedFiles() throws StorageException;

	/** Updates the cache {@link #containersByPath} with containers for the passed paths if not there already. */
	private ContainerInfo getOrCreateContainer(String path) {
		ContainerInfo container = containersByPath.get(path);
		if (container == null) {
			container = new ContainerInfo(path);
			containersByPath.put(path, container);

			if (!StringUtils.isEmpty(path)) {
				String parentPath = UniformPathUtils.getParentPath(path);
				ContainerInfo parent = getOrCreateContainer(parentPath);
				// The empty deep path is a placeholder. updateDeepPathLinks rewrites it afterward.
				parent.insertOrUpdateChildContainer(path, "");
			}
		}
		return container;
	}

	/** It will recursively delete all intermediate containers. */
	private void deleteContainerIfEmpty(ContainerInfo container) {
		String containerPathString = container.getUniformPath();
		UniformPath containerPath = UniformPathCompatibilityUtil.convert(containerPathString);
		boolean isRoot = containerPath.isRoot();
		if (container.isEmpty() && !isRoot) {
			// Stops when this path was already removed, so a cascade reached from several
			// deletions runs only once per container.
			if (deletedPaths.add(containerPathString) == false) {
				return;
			}

			containersByPath.remove(containerPathString);

			String parentPath = UniformPathUtils.getParentPath(containerPathString);
			ContainerInfo parentContainer = containersByPath.get(parentPath);
			if (parentContainer != null) {
				parentContainer.deleteChild(containerPathString);
				deleteContainerIfEmpty(parentContainer);
			}
		}
	}

	/**
	 * Updates every sub-path information of the given package hierarchy.
	 * <p>
	 * E.g. the path a/b/c of a 'parentInfo' and its content hash. The function check if parentInfo has only one child
	 * and this child has more than one child. Then parentInfo will get the deep path information
	 * "b" (deep path of 'a') + "c" (name of parent container) and the hash of the child.
	 * <p>
	 * If "a" has more than its child "b", then all of the necessary containers in the steps to this container will be
	 * updated. All other path elements will not be touched!
	 */
	private void updateDeepPathLinks(String elementPath) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(elementPath);

		// The parent may have just been removed as empty, so the walk starts one level higher.
		if (deletedPaths.contains(parentPath)) {
			parentPath = UniformPathUtils.getParentPath(parentPath);
		}
		ContainerInfo parentInfo = containersByPath.get(parentPath);

		// Walk up the hierarchy and update the deep path of each ancestor
		while (parentInfo != null) {
			// Only a container with exactly one child collapses its path. Zero or several children
			// reset the deep path to empty.
			if (parentInfo.size() != 1) {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild("");
			} else {
				parentInfo.setDeepestRelativePathWithMoreThanOneChild(getSingleChildDeepPath(parentInfo));
			}

			// Stops at the root because it has no parent to update.
			if (StringUtils.isEmpty(parentPath)) {
				return;
			}

			String deepPath = parentInfo.getDeepestRelativePathWithMoreThanOneChild();

			// The walk ends when the next ancestor is not cached. Ancestors that were not loaded
			// keep their stored links.
			parentInfo = containersByPath.get(UniformPathUtils.getParentPath(parentPath));
			if (parentInfo != null) {
				parentInfo.insertOrUpdateChildContainer(parentPath, deepPath);
				parentPath = parentInfo.getUniformPath();
			}
		}
	}

	/**
	 * Returns the relative path to the deepest container which offers more than one relevant container of the entire
	 * sub-structure.
	 */
	private String getSingleChildDeepPath(ContainerInfo container) throws StorageException {
		// The caller guarantees exactly one child, so any element is that child.
		String childPath = CollectionUtils.getAny(container.getChildren());
		if (!container.childIsAContainer(childPath)) {
			return "";
		}

		ContainerInfo childContainer = containersByPath.get(childPath);
		if (childContainer == null) {
			// Falls back to the index for a child outside the loaded set, and caches it so it is
			// written back.
			childContainer = containerIndex.getContainer(childPath);
			containersByPath.put(childPath, childContainer);
		}

		String childName = UniformPathUtils.getElementName(childPath);
		if (StringUtils.isEmpty(childContainer.getDeepestRelativePathWithMoreThanOneChild())) {
			return childName;
		} else {
			return childName + UniformPathUtils.SEPARATOR +
					childContainer.getDeepestRelativePathWithMoreThanOneChild();
		}
	}

	/** Writes all containers to the index. */
	private void writeToIndex() throws StorageException {
		// Deletions are written first, then every cached container, whether it changed or not.
		containerIndex.removeValues(new ArrayList<>(deletedPaths));

		PairList<String, ContainerInfo> newValues = new PairList<>();
		for (Map.Entry<String, ContainerInfo> entry : containersByPath.entrySet()) {
			newValues.add(entry.getKey(), entry.getValue());
		}

		containerIndex.setContainers(newValues);
		LOGGER.info("Deleted " + deletedPaths.size() + " entries and updated " + newValues.size() + " entries");
	}
}
