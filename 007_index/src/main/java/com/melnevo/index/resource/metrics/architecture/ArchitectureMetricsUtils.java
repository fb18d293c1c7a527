package com.melnevo.index.resource.metrics.architecture;

import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ResourceServiceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides various helper functions for actions on the uniform path domain
 * of architecture elements like checking if it is an architecture path or how
 * to strip the prefix from it.
 */
public class ArchitectureMetricsUtils {

	/**
	 * Root path common to all architecture paths See
	 * {@link UniformPath.EType#ARCHITECTURE}
	 */
	public static final String ROOT_PATH_TO_ARCHITECTURES = UniformPath.EType.ARCHITECTURE.getPrefix();

	/**
	 * (Start of an) identifier segment that comes between the path to the architecture component and the path to the
	 * underlying file. For example: <code>architecture://System/Module/Component/-src-/path/from/repo/root/File.java</code>.
	 * Notice the extra slashes around this identifier - keep in mind you will most likely have to use it as a complete
	 * {@link #COMPONENT_TO_FILE_SEPARATOR}
	 */
	private static final String COMPONENT_TO_FILE_SEGMENT = "-src-";

	/**
	 * Separator that separates the arch component path and the path of the file that is mapped to it in an
	 * architecture path. See {@link #COMPONENT_TO_FILE_SEGMENT} for details.
	 */
	public static final String COMPONENT_TO_FILE_SEPARATOR = "/" + COMPONENT_TO_FILE_SEGMENT + "/";

	/** Logger. **/
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns whether the given uniformPath is an architecture path. **/
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// This is a plain prefix check; a null path throws.
		return uniformPath.startsWith(ROOT_PATH_TO_ARCHITECTURES);
	}

	/** Returns whether the given uniformPath is an architecture root path. **/
	public static boolean isArchitectureRootPath(String uniformPath) {
		// A trailing slash is ignored, so the root matches with or without it.
		return StringUtils.stripSuffix(uniformPath, "/").equals(ROOT_PATH_TO_ARCHITECTURES);
	}

	/**
	 * Returns the subpath after {@link #COMPONENT_TO_FILE_SEGMENT} found in the
	 * given uniform path. Returns <code>uniformPath</code> in case no
	 * {@link #COMPONENT_TO_FILE_SEGMENT} can be found.
	 */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// A path ending in the separator has no file part; it is returned whole rather than as an
		// empty string.
		if (uniformPath.endsWith(COMPONENT_TO_FILE_SEPARATOR)) {
			return uniformPath;
		}
		String pathWithoutArchitecturePrefix = getPathAfterSeparator(uniformPath, COMPONENT_TO_FILE_SEPARATOR);
		if (pathWithoutArchitecturePrefix != null) {
			return pathWithoutArchitecturePrefix;
		}
		return uniformPath;
	}


	/**
	 * Returns the subpath after {@link #COMPONENT_TO_FILE_SEGMENT} found in the
	 * given uniform path. Returns <code>uniformPath</code> in case it is no
	 * architecture path.
	 */
	public static UniformPath removeArchitecturePathPrefix(UniformPath uniformPath) {
		if (!uniformPath.isArchitecturePath()) {
			return uniformPath;
		}
		// The file part is re-rooted under the code root, dropping the architecture and component
		// segments.
		return UniformPath.codeRoot().resolve(uniformPath.getSubPathAfter(COMPONENT_TO_FILE_SEGMENT));
	}

	/**
	 * If the string contains the given separator, it returns everything after it.
	 * If not, it returns null.
	 */
	private static String getPathAfterSeparator(String uniformPath, String separator) {
		// Only the first separator counts; later "/-src-/" segments stay in the result.
		int separatorIndex = uniformPath.indexOf(separator);
		if (separatorIndex != -1) {
			return uniformPath.substring(separatorIndex + separator.length());
		}
		return null;
	}

	/**
	 * Returns the {@link ArchitectureMetricsUtils#COMPONENT_TO_FILE_SEPARATOR}
	 * separated combination of a component path and a source file path.
	 *
	 * @param sourceFilePath path to the non-architecture file
	 * @return e.g. "architecture://.../package/-src-/path/to/file.java"
	 */
	public static String getCombinedPath(String currentComponentPath, String sourceFilePath) {
		return (currentComponentPath + COMPONENT_TO_FILE_SEPARATOR + sourceFilePath);
	}

	/**
	 * Returns a map of all contained non-architecture paths to their
	 * architecture path.
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {
		List<String> mappings = mappingIndex.getMappingsStartingWith(architecturePath);
		Map<String, String> result = new HashMap<>();
		for (String mapping : mappings) {
			String[] splitResult = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			String uniformPath = splitResult[1];
			String architectureMappingPath = splitResult[0];
			// no-mapping entries are ignored
			if (architectureMappingPath.endsWith("--NO_MAPPING--")) {
				continue;
			}
			// When one source path maps to several architecture paths, the last one read wins and
			// a warning is logged.
			String oldValue = result.put(uniformPath, architectureMappingPath);
			if (oldValue != null) {
				LOGGER.warn("Duplicate architecture path for source path "
						+ removeArchitecturePathPrefix(architectureMappingPath) + ": [" + oldValue + ", "
						+ architectureMappingPath + "]");
			}
		}
		return result;
	}

	/**
	 * Returns all leaf paths for the given architecture prefix as uniform paths.
	 * <p>
	 * If no mappings exist and the given path contains
	 * {@link #COMPONENT_TO_FILE_SEPARATOR}, the path with the architecture prefix
	 * removed is returned; otherwise an empty set is returned.
	 */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {
		List<String> mappings = mappingIndex.getMappingsStartingWith(architecturePath);
		Set<String> mappedUniformPaths = new HashSet<>();
		for (String mapping : mappings) {
			String uniformPath = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1];
			mappedUniformPaths.add(uniformPath);
		}
		// With no mapping, a path that already names a file inside a component still resolves to
		// that one file.
		if (mappedUniformPaths.isEmpty()) {
			// the path points to a source file within a component
			if (architecturePath.contains(COMPONENT_TO_FILE_SEPARATOR)) {
				String uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(architecturePath);
				return CollectionUtils.asHashSet(uniformPath);
			}
			return CollectionUtils.emptySet();
		}
		return mappedUniformPaths;
	}

	/**
	 * If the given uniform path is an architecture component, returns the leaf paths for
	 * it; else it returns the path as a single set element. It also takes into account whether the
	 * path is inside a container like a zip-file or similar in case it is not an architecture-element.
	 */
	public static Set<String> getArchitectureFreeSourcePaths(String uniformPath, ProjectStorageSystem projectStorageSystem, HistoryAccessOption historicType)
			throws StorageException {
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
					.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historicType);
			return ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath);
		} else {
			ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class,
					"dir", historicType);
			uniformPath = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, uniformPath);
			return CollectionUtils.asHashSet(uniformPath);
		}
	}

	/**
	 * Creates a {@link Predicate} to check if a given uniform path is contained in the given path. For architecture paths,
	 * this only returns true if it is a leaf path, while a container path can also be contained in a resource in that container.
	 */
	public static Predicate<String> createContainmentChecker(@Nullable UniformPath checkContainmentIn,
															 ContainerIndex containerIndex,
															 MetricsToArchitectureMetricsMappingIndex mappingIndex)
			throws StorageException {

		if (checkContainmentIn == null) {
			// A null scope accepts every path.
			return path -> true;
		}

		if (checkContainmentIn.isArchitecturePath()) {
			Set<String> containedPaths = getLeafPaths(mappingIndex, checkContainmentIn.toString());
			// Architecture scopes match only exact leaf paths, not prefixes.
			return containedPaths::contains;
		}

		String containmentPathString = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, checkContainmentIn.toString());
		// Plain prefix match; the container-aware prefix lets paths inside archives match their
		// container.
		return path -> path.startsWith(containmentPathString);
	}
}
