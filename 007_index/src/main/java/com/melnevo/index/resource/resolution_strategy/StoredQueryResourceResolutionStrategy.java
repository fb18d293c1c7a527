/*
 * Presents stored query names as a virtual directory tree below the path prefix of the configured
 * stored query type, so a query named team/open appears at prefix/team/open. Each lookup converts
 * the uniform path to a string and opens the StoredQueryIndex afresh. getNamesForPath then finds
 * the query names under that path. The container, type and child-type methods group those names by
 * their first segment below the path. A group holding only its own full path is a file, and any
 * other group is a container.
 */
package com.melnevo.index.resource.resolution_strategy;

import static org.solmerio.engine.resource.util.UniformPathUtils.SEPARATOR;
import static org.solmerio.lib.commons.string.StringUtils.stripPrefix;
import static org.solmerio.lib.commons.string.StringUtils.stripSuffix;

import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.utils.EResourceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Resolves {@link ContainerInfo} and gets resource types.
 */
public class StoredQueryResourceResolutionStrategy implements IResourceResolutionStrategy {

	private final ProjectStorageSystem projectStorageSystem;

	/**
	 * Selects both the index opened by openIndex and the path prefix the virtual tree hangs under.
	 */
	private final StoredQueryIndex.EStoredQueryType storedQueryType;

	public StoredQueryResourceResolutionStrategy(ProjectStorageSystem projectStorageSystem,
			StoredQueryIndex.EStoredQueryType storedQueryType) {
		this.projectStorageSystem = projectStorageSystem;
		this.storedQueryType = storedQueryType;
	}

	@Override
	public ContainerInfo getContainerInfoForPath(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getContainerInfoForPath(uniformPath.toString(), openIndex());
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<ContainerInfo> containerInfos = new ArrayList<>();
		for (UniformPath uniformPath : uniformPaths) {
			// Resolves each path on its own, so the index is opened once per path; the list keeps
			// the input order and holds null for paths that are files or unknown.
			containerInfos.add(getContainerInfoForPath(uniformPath, null));
		}
		return containerInfos;
	}

	@Override
	public EResourceType getResourceTypeForPath(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getResourceTypeForPath(uniformPath.toString(), openIndex());
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(UniformPath uniformPath,
			boolean includeChildFullPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return getChildResourceTypesForPath(uniformPath.toString(), includeChildFullPath, openIndex());
	}

	private ContainerInfo getContainerInfoForPath(String path, StoredQueryIndex index)
			throws StorageException {
		Set<String> names = getNamesForPath(path, index);
		// Returns null when nothing lies under the path, or when the only name is the path itself,
		// as getNamesForPath yields for a leaf query.
		if (isEmptyOrContainsExactly(names, path)) {
			return null;
		}

		// Group the names by their first path segment below the requested path
		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractRelativePlainName(path, name)));

		ContainerInfo container = new ContainerInfo(path);
		for (Entry<String, List<String>> entry : grouped.entrySet()) {
			// Example: for path P/team with names P/team/open and P/team/sub/x, the groups are
			// open -> [P/team/open], a file, and sub -> [P/team/sub/x], a container.
			appendContainerEntry(entry.getKey(), entry.getValue(), path, container);
		}

		return container;
	}

	private <T extends Serializable> EResourceType getResourceTypeForPath(String path, StoredQueryIndex index)
			throws StorageException {
		// The prefix itself is the root: a container once any query exists, otherwise unknown.
		if (getPathPrefix().equals(path)) {
			if (index.getAllQueryNames().isEmpty()) {
				return EResourceType.UNKNOWN;
			}
			return EResourceType.CONTAINER;
		}

		Set<String> names = getNamesForPath(path, index);

		if (names.isEmpty()) {
			return EResourceType.UNKNOWN;
		} else if (names.size() == 1 && names.contains(path)) {
			return EResourceType.FILE;
		}

		return EResourceType.CONTAINER;
	}

	private <T extends Serializable> Map<String, EResourceType> getChildResourceTypesForPath(String path,
			boolean includeChildFullPath, StoredQueryIndex index) throws StorageException {
		Set<String> queryNames = getNamesForPath(path, index);
		if (isEmptyOrContainsExactly(queryNames, path)) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> groupedByPlainName = queryNames.stream()
				.collect(Collectors.groupingBy(name -> extractRelativePlainName(path, name)));

		Map<String, EResourceType> result = new HashMap<>();
		for (Entry<String, List<String>> plainNameWithPaths : groupedByPlainName.entrySet()) {
			String elementPath = path + UniformPathUtils.SEPARATOR + plainNameWithPaths.getKey();
			List<String> pathsForPlainName = plainNameWithPaths.getValue();

			EResourceType resourceType = EResourceType.CONTAINER;
			// A child is a file only when its group is a single name equal to the child path; a
			// query with deeper names below it counts as a container.
			if (pathsForPlainName.size() == 1 && elementPath.equals(pathsForPlainName.get(0))) {
				resourceType = EResourceType.FILE;
			}
			result.put(determineCorrectEntryName(elementPath, path, includeChildFullPath),
					resourceType);
		}
		return result;
	}

	private <T extends Serializable> Set<String> getNamesForPath(String path, StoredQueryIndex index)
			throws StorageException {
		String pathPrefix = getPathPrefix();
		String pathPrefixWithSeparator = getPathPrefixWithSeparator();
		// Mapping the bare prefix to prefix plus separator lets the root pass the startsWith check
		// below and search with an empty name.
		if (pathPrefix.equals(path)) {
			path = pathPrefixWithSeparator;
		}

		if (!path.startsWith(pathPrefixWithSeparator)) {
			return Collections.emptySet();
		}

		// Query names are stored without the path prefix and its separator, so strip them off here.
		String pathWithSlash = stripPrefix(path, pathPrefixWithSeparator);
		if (!pathWithSlash.isEmpty()) {
			// The trailing separator keeps a sibling such as team2 from matching the path team;
			// the empty root search is left as is.
			pathWithSlash = StringUtils.ensureEndsWith(pathWithSlash, SEPARATOR);
		}

		List<String> keys = index.getQueryNamesStartingWith(pathWithSlash);

		// Prepend the path prefix so that full paths are returned to the user
		Set<String> names = keys.stream().map(key -> pathPrefixWithSeparator + key).collect(Collectors.toSet());

		if (names.isEmpty()) {
			// No name lies below the path, so check whether the path names a query itself, e.g.
			// P/team/open looks up team/open.
			if (!path.equals(pathPrefixWithSeparator) && !index
					.getQuery(stripSuffix(pathWithSlash, SEPARATOR)).isEmpty()) {
				// if the requested name equals a query name, it is considered a file
				return Collections.singleton(path);
			}

			return Collections.emptySet();
		}

		return names;
	}

	private static String determineCorrectEntryName(String fullEntryName, String queryPath,
			boolean includeChildFullPath) {
		if (includeChildFullPath) {
			return fullEntryName;
		}

		return stripOffQueryPathAndSeparator(fullEntryName, queryPath);
	}

	private static boolean isEmptyOrContainsExactly(Set<String> names, String path) {
		// && binds tighter than ||, so this means empty, or exactly one name which is the path.
		return names.isEmpty() || names.size() == 1 &&
				names.contains(path);
	}

	private static void appendContainerEntry(String name, List<String> childNames, String path,
			ContainerInfo container) {
		String fullPath = path + SEPARATOR + name;
		// A lone name equal to the child path is a leaf query, recorded as an element with the
		// fixed hash 1.
		if (childNames.size() == 1 && childNames.contains(fullPath)) {
			container.insertOrUpdateChildElementWithHash(fullPath, "1");
		} else {
			container.insertOrUpdateChildContainer(fullPath,
					determineCommonPrefix(childNames, fullPath + SEPARATOR));
		}
	}

	/**
	 * Strips the child prefix from each name, then replaces every value by its parent until at
	 * most one distinct value is left, and returns it. For P/t/s/x/a and P/t/s/x/b below P/t/s
	 * this goes from {x/a, x/b} to {x}, and a single child is returned stripped without looping.
	 */
	private static String determineCommonPrefix(List<String> childNames, String commonPrefix) {
		Set<String> reduced = childNames.stream().map(name -> stripPrefix(name, commonPrefix))
				.collect(Collectors.toSet());

		while (reduced.size() > 1) {
			reduced = reduced.stream().map(UniformPathUtils::getParentPath).collect(Collectors.toSet());
		}
		return CollectionUtils.getAny(reduced);
	}

	/**
	 * Extracts the first path segment of the given name, relative to the given query path.
	 */
	private static String extractRelativePlainName(String queryPath, String name) {
		return UniformPathUtils.extractProject(stripOffQueryPathAndSeparator(name, queryPath));
	}

	/**
	 * Removes the query path, then one leading separator, e.g. P/team/open relative to P/team
	 * gives open.
	 */
	private static String stripOffQueryPathAndSeparator(String name, String queryPath) {
		String adjustedName = name;
		adjustedName = StringUtils.stripPrefix(adjustedName, queryPath);
		return StringUtils.stripPrefix(adjustedName, UniformPathUtils.SEPARATOR);
	}

	private StoredQueryIndex openIndex() throws StorageException {
		return StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType);
	}

	private String getPathPrefix() {
		return storedQueryType.getUniformPathType().getPrefix();
	}

	private String getPathPrefixWithSeparator() {
		return getPathPrefix() + UniformPathUtils.SEPARATOR;
	}

}
