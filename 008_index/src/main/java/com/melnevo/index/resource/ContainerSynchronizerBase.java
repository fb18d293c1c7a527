package com.melnevo.index.resource;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;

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
import org.jspecify.annotations.Nullable;

/**
 * Persists the container information to the link-aware {@link ContainerIndex}. Container index entries are created for
 * all directories in the processed content resource and for the root and files containing file hashes.
 */
public abstract class ContainerSynchronizerBase extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** (Link-aware) container index. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private ContainerIndex containerIndex;

	/** Container info objects for existing or updated containers. */
	private final Map<String, ContainerInfo> containersByPath = new HashMap<>();

	/**
	 * Names of containers which are either going to be deleted or are already deleted. We allow them to be removed only
	 * once.
	 */
	private final Set<String> deletedPaths = new HashSet<>();

	/** Adds the parent paths of the given paths to <code>containerPaths</code>. */
	private static void insertParentContainerPaths(List<String> paths, Set<String> containerPaths) {
		// Walks up from each path until it hits a parent already in the set; since any recorded
		// ancestor's own parents were added earlier, this stops early for shared prefixes.
		for (String path : paths) {
			do {
				path = UniformPathUtils.getParentPath(path);
			} while (containerPaths.add(path));
		}
	}

	public void execute() throws StorageException {
		List<String> addedOrChangedKeys = getAddedOrChangedFiles();
		// Hashes are computed before containers change and must line up index by index with
		// addedOrChangedKeys.
		List<@Nullable String> contentHashes = getContentHashesForAddedOrChangedKeys(addedOrChangedKeys);

		// Existing containers for all affected parents are loaded first, so deletes and inserts
		// update stored state instead of fresh empty containers.
		loadExistingContainers(addedOrChangedKeys);
		// Deletions are handled before additions, so a path both deleted and re-added ends up
		// present.
		for (String elementPath : getDeletedKeys()) {
			String parentPath = UniformPathUtils.getParentPath(elementPath);
			ContainerInfo container = containersByPath.get(parentPath);
			if (container != null) {
				container.deleteChild(elementPath);
				// May remove the parent and, in cascade, its empty ancestors.
				deleteContainerIfEmpty(container);
			}
			// Runs even if the parent was missing, so ancestor deep-path links are still
			// refreshed.
			updateDeepPathLinks(elementPath);
		}
		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			// Null hashes mark unreadable content; such files are skipped and left out of their
			// container.
			if (contentHashes.get(i) == null) {
				LOGGER.warn("Couldn't synchronize {} as content hash is null", addedOrChangedKeys.get(i));
			} else {
				String elementPath = addedOrChangedKeys.get(i);
				String parentPath = UniformPathUtils.getParentPath(elementPath);
				getOrCreateContainer(parentPath).insertOrUpdateChildElementWithHash(elementPath,
						contentHashes.get(i));
				updateDeepPathLinks(elementPath);
			}
		}
		// Everything is written once at the end, covering both deleted paths and all touched or
		// created containers.
		writeToIndex();
	}

	/**
	 * Returns all relative paths of elements that have been deleted compared to the old version.
	 *
	 * @return List of strings.
	 */
	protected abstract List<String> getDeletedKeys() throws StorageException;

	/** Loads the existing containers that are affected by the given changed file list. */
	private void loadExistingContainers(List<String> addedOrChangedKeys) throws StorageException {
		// this set contains the paths of the parent containers of the modified files.
		// we have to collect these containers since there is no point in iterating the
		// whole repository to find out which containers need to be updated.
		Set<String> containerPaths = new HashSet<>();
		insertParentContainerPaths(addedOrChangedKeys, containerPaths);

		List<String> deletedKeys = getDeletedKeys();
		insertParentContainerPaths(deletedKeys, containerPaths);
		LOGGER.info("Delta of size " + (addedOrChangedKeys.size() + deletedKeys.size()) + " caused "
				+ containerPaths.size() + " container paths.");
		for (ContainerInfo container : containerIndex.getContainers(new ArrayList<>(containerPaths))) {
			if (container != null) {
				containersByPath.put(container.getUniformPath(), container);
			}
		}
	}

	/**
	 * Returns the content hashes of the files added or changed compared to the old version. The hash is calculated on
	 * the actual file content. When a hash is null, this is a hint, that the content could not be read properly.
	 *
	 * @return List of strings
	 */
	protected abstract List<@Nullable String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException;

	/**
	 * Returns all relative paths of elements that have been added or changed compared to the old version.
	 *
	 * @return List of strings
	 */
	protected abstract List<String> getAddedOrChangedFiles() throws StorageException;

	/**
	 * Retrieves or creates a {@link ContainerInfo} for the given path. Creates folders and file container info objects
	 * recursively.
	 */
	private ContainerInfo getOrCreateContainer(String path) {
		ContainerInfo container = containersByPath.get(path);
		if (container == null) {
			// So the container does not exist in the index yet.
			container = new ContainerInfo(path);
			// Registered before recursing so the parent's child insert and later lookups see this
			// container.
			containersByPath.put(path, container); // insert to index map
			if (!StringUtils.isEmpty(path)) {
				// we are not at the root container.Thus we need to get the parent and
				// add this to its children.
				String parentPath = UniformPathUtils.getParentPath(path);
				// By recursively calling this method we make sure that the parent container
				// will exist.
				ContainerInfo parent = getOrCreateContainer(parentPath);
				// New child containers start with an empty deep path; updateDeepPathLinks fills it
				// in later.
				parent.insertOrUpdateChildContainer(path, "");
			}
		}
		return container;
	}

	/**
	 * Deletes the given container if it is empty and detaches it from its parent container. The method recursively
	 * removes possibly newly empty parent containers.
	 */
	private void deleteContainerIfEmpty(ContainerInfo container) {
		String containerPathString = container.getUniformPath();
		UniformPath containerPath = UniformPathCompatibilityUtil.convert(containerPathString);
		// The root is never deleted, even when empty.
		if (!container.isEmpty() || containerPath.isRoot()) {
			return;
		}
		// Each path is deleted only once, which also stops repeated upward cascades.
		if (!deletedPaths.add(containerPathString)) {
			// if the container was deleted in the past results are 'undefined' as we have started
			// deleting from this point and cannot continue.
			return;
		}
		containersByPath.remove(containerPathString);
		String parentPath = UniformPathUtils.getParentPath(containerPathString);
		ContainerInfo parentContainer = containersByPath.get(parentPath);
		if (parentContainer != null) {
			parentContainer.deleteChild(containerPathString);
			// Removing a child may empty the parent, so the check repeats up the tree until it
			// reaches a non-empty container or the root.
			deleteContainerIfEmpty(parentContainer);
		}
	}

	/**
	 * Updates the deepest path links of all container objects up the root from the given element. If a container has
	 * less or more than one child, the link is empty.
	 *
	 * @param elementPath
	 * 		the path of the added, changed or deleted element.
	 */
	private void updateDeepPathLinks(String elementPath) throws StorageException {
		String parentPath = UniformPathUtils.getParentPath(elementPath);
		// if the container was already deleted we have to look at its parent container in order
		// to find the deepest single child folder.
		if (deletedPaths.contains(parentPath)) {
			parentPath = UniformPathUtils.getParentPath(parentPath);
		}
		ContainerInfo parentInfo = containersByPath.get(parentPath);
		// The walk stops at the root or at the first ancestor that is not loaded.
		while (parentInfo != null) {
			// non-cumulative code scope paths should be handled like root
			// i.e. no deep path for them is generated
			if (!CodeScopesMetricsUtils.isCodeScopeBasePath(parentPath)
					&& getNumberOfNonCodeScopeChildren(parentInfo) == 1) {
				// Collapses a chain of single-child folders. Code scope base paths are always
				// treated like the root and never collapsed.
				parentInfo.setDeepestRelativePathWithMoreThanOneChild(getSingleChildDeepPath(parentInfo));
			} else {
				// this directory is the lowest directory where the path of more than one
				// element starts.
				parentInfo.setDeepestRelativePathWithMoreThanOneChild("");
			}
			if (StringUtils.isEmpty(parentPath)) {
				// we have finished processing the parent path if it was the root
				break;
			}
			// The child's new deep path is read before moving up, so the parent's child entry
			// carries the updated value.
			String deepPath = parentInfo.getDeepestRelativePathWithMoreThanOneChild();
			// advance to the parent folder
			parentInfo = containersByPath.get(UniformPathUtils.getParentPath(parentPath));
			if (parentInfo != null) {
				parentInfo.insertOrUpdateChildContainer(parentPath, deepPath);
				parentPath = parentInfo.getUniformPath();
			}
		}
	}

	/**
	 * Returns the number of children that are not code scope root paths. We should not collapse directories just
	 * because only a single code scope is configured, so we ignore code scopes for deep relative directory link
	 * generation.
	 */
	private static long getNumberOfNonCodeScopeChildren(ContainerInfo containerInfo) {
		// Code scope root paths are not counted, so a single configured code scope does not
		// collapse directories.
		return containerInfo.getChildren().stream()
				.filter(uniformPath -> !CodeScopesMetricsUtils.isCodeScopesRootPath(uniformPath)).count();
	}

	/**
	 * Returns the relative path from the specified directory's only child to the deepest single subfolder in this path.
	 * E.g. Let's consider a path such as A/B/C/D/E/F. A, B, C, D and E each have only one child, whereas F contains at
	 * least two children or is empty. Then the method returns D/E/F for C.
	 *
	 * @throws StorageException
	 * 		for serialization errors
	 */
	private String getSingleChildDeepPath(ContainerInfo container) throws StorageException {
		// Callers only reach this with exactly one non-code-scope child, but getAny may still pick
		// a code scope child if there are several children in total.
		String childPath = CollectionUtils.getAny(container.getChildren());
		// A single file child ends the chain; the link is empty and points at the folder itself.
		if (!container.childIsAContainer(childPath)) {
			// no container so we direct to the file within the mid folder.
			return "";
		}
		ContainerInfo childContainer = containersByPath.get(childPath);
		if (childContainer == null) {
			// not loaded from storage yet
			// we can assume that the container has been written to disk already.
			// Thus reading from index file does not conflict to unsaved changes.
			childContainer = containerIndex.getContainer(childPath);
			// Cached so later steps and the final write see the same instance.
			containersByPath.put(childPath, childContainer);
		}
		String childName = UniformPathUtils.getElementName(childPath);
		if (StringUtils.isEmpty(childContainer.getDeepestRelativePathWithMoreThanOneChild())) {
			// we reached a folder that has less or more than one child.
			return childName;
		}
		// Example: for C with only child D, whose deep path is E/F, this returns D/E/F.
		return childName + UniformPathUtils.SEPARATOR + childContainer.getDeepestRelativePathWithMoreThanOneChild();
	}

	/** Writes the deleted and modified containers to the index. */
	private void writeToIndex() throws StorageException {
		// Removals are written before the upsert of remaining containers.
		containerIndex.removeValues(new ArrayList<>(deletedPaths));
		PairList<String, ContainerInfo> newValues = new PairList<>();
		for (Map.Entry<String, ContainerInfo> entry : containersByPath.entrySet()) {
			newValues.add(entry.getKey(), entry.getValue());
		}
		containerIndex.setContainers(newValues);
		LOGGER.info("Deleted " + deletedPaths.size() + " entries and updated " + newValues.size() + " entries");
	}
}
