package com.melnevo.index.resource;

import com.melnevo.index.resource.utils.EResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of type {@link ContainerInfo}.
 */
@Index(name = "(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ContainerIndex implements IProjectIndexWithDynamicName {

	public static final String INDEX_NAME = "dir";

	/**
	 * The name of this specific index. That name itself has an influence on the
	 * underlying store. This is instance connected to the index type. For
	 * details see {@link IStoreDescriptor#getName()}
	 */
	private String indexInstanceName;

	/** The stored delegate value. */
	private final ValueIndex<ContainerInfo> delegate;

	/** Basic constructor. */
	public ContainerIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns if the given path is a file. */
	public boolean isFile(String uniformPath) throws StorageException {
		return getResourceType(uniformPath) == EResourceType.FILE;
	}

	/** Returns the resource type identified by the given path. */
	public EResourceType getResourceType(String uniformPath) throws StorageException {
		// Queries with a one-element list, so the result holds exactly one pair and index 0 is the
		// type for this path.
		return getResourceTypes(List.of(uniformPath)).getSecond(0);
	}

	/** Returns the resource types identified by the given paths. */
	public PairList<String, EResourceType> getResourceTypes(List<String> uniformPaths) throws StorageException {
		PairList<String, EResourceType> result = new PairList<>();

		List<String> pathsToQueryFromIndex = new ArrayList<>();
		// Maps each path to its input position so the result can be re-sorted into input order. A
		// path given twice keeps only its last position, so both copies sort to the same place.
		Map<String, Integer> originalPositionsOfPaths = new HashMap<>();

		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			originalPositionsOfPaths.put(uniformPath, i);
			String cleanPath = UniformPathUtils.cleanPath(uniformPath);
			// The root, as an empty string or a bare separator, is always a container and never
			// needs an index lookup.
			if (cleanPath.equals(UniformPathUtils.SEPARATOR) || cleanPath.isEmpty()) {
				result.add(uniformPath, EResourceType.CONTAINER);
			} else {
				pathsToQueryFromIndex.add(uniformPath);
			}
		}

		// Appends the looked-up paths after the root entries, so the result is out of input order
		// until the sort below.
		queryContainerIndexForPaths(pathsToQueryFromIndex, result);

		// Empty strings and separators represent the root directory which is always a container.
		// Sort result to ensure the returned pairList has the same order as the given list uniformPaths.
		result.sort(Comparator.comparing(pathAndType -> originalPositionsOfPaths.get(pathAndType.getFirst())));

		return result;
	}

	private void queryContainerIndexForPaths(List<String> pathsToQueryFromIndex, PairList<String, EResourceType> result)
			throws StorageException {
		if (pathsToQueryFromIndex.isEmpty()) {
			return;
		}

		// Each child is recorded in its parent's ContainerInfo, so the lookup goes by parent path.
		// For example, "a/b/c.java" is looked up under the key "a/b".
		List<String> parentPaths = CollectionUtils.map(pathsToQueryFromIndex, UniformPathUtils::getParentPath);
		List<ContainerInfo> infos = delegate.getValues(parentPaths);

		// Relies on getValues returning one entry per requested key in request order, so index i
		// of infos matches index i of the paths.
		for (int i = 0; i < infos.size(); i++) {
			ContainerInfo info = infos.get(i);
			String uniformPath = pathsToQueryFromIndex.get(i);
			// The result is UNKNOWN both when the parent container is missing and when the parent
			// does not list this path as a child.
			if (info == null || info.getHash(uniformPath) == null) {
				result.add(uniformPath, EResourceType.UNKNOWN);
				continue;
			}
			if (info.childIsAContainer(uniformPath)) {
				result.add(uniformPath, EResourceType.CONTAINER);
			} else {
				result.add(uniformPath, EResourceType.FILE);
			}
		}
	}

	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

	// The returned list lines up with uniformPaths, with null for each path that has no stored
	// container.
	public List<@Nullable ContainerInfo> getContainers(List<String> uniformPaths) throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	public ContainerInfo getContainer(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	public void removeValues(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	public void setContainers(PairList<String, ContainerInfo> uniformPathsAndContainers) throws StorageException {
		delegate.setValues(uniformPathsAndContainers);
	}

	public PairList<String, ContainerInfo> getContainersByPathPrefix(String prefix) throws StorageException {
		return delegate.getEntriesStartingWith(prefix);
	}

	public PairList<String, ContainerInfo> getAllContainers() throws StorageException {
		return delegate.getAllEntries();
	}
}
