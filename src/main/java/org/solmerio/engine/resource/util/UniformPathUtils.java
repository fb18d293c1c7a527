package org.solmerio.engine.resource.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Operations on uniform paths in their string form, i.e. segments separated by slashes (e.g.
 * <code>src/main/Foo.java</code>). A slash escaped by a backslash (see {@link UniformPath#escapeSegment(String)})
 * belongs to its segment and does not separate segments. The root is the empty string.
 */
public class UniformPathUtils {

	/** The separator of path segments. */
	public static final String SEPARATOR = "/";

	/** Matches absolute Windows paths, i.e. paths starting with a drive letter, e.g. <code>C:\dir</code>. */
	public static final Pattern DRIVE_LETTER_PATTERN = Pattern.compile("[a-zA-Z]:([/\\\\].*)?");

	/** The extension of architecture files (without dot). */
	private static final String ARCHITECTURE_FILE_EXTENSION = "architecture";

	/** Matches a separator that is not escaped by a preceding backslash. */
	private static final Pattern UNESCAPED_SEPARATOR = Pattern.compile("(?<!\\\\)/");

	private UniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Splits the path into its segments. Like {@link String#split(String)}, a leading separator yields an
	 * empty first segment, trailing separators are dropped and the empty path yields a single empty segment.
	 */
	public static String[] splitPath(String path) {
		return UNESCAPED_SEPARATOR.split(path);
	}

	/**
	 * Joins the given parts with the {@link #SEPARATOR}. {@code null} and empty parts are skipped, so joining
	 * the root (the empty path) with "a" gives "a". Separators already present at the ends of the parts are
	 * kept as they are.
	 */
	public static String concatenate(@Nullable String... parts) {
		return String.join(SEPARATOR,
				Arrays.stream(parts).filter(part -> part != null && !part.isEmpty()).toList());
	}

	/**
	 * Returns the path without its last segment, e.g. "a/b" for "a/b/c". A path with a single segment (and the
	 * empty path) has the empty path (the root) as parent.
	 */
	public static String getParentPath(String path) {
		int separatorIndex = lastSeparatorIndex(path);
		if (separatorIndex < 0) {
			return "";
		}
		return path.substring(0, separatorIndex);
	}

	/** Returns the last segment of the path, e.g. "c" for "a/b/c"; the whole path if it has a single segment. */
	public static String getElementName(String path) {
		return path.substring(lastSeparatorIndex(path) + 1);
	}

	/**
	 * Returns the extension (without dot) of the last segment of the path, e.g. "java" for "a/Foo.java", or
	 * {@code null} if the last segment contains no dot.
	 */
	public static @Nullable String getExtension(String path) {
		String elementName = getElementName(path);
		int dotIndex = elementName.lastIndexOf('.');
		if (dotIndex < 0) {
			return null;
		}
		return elementName.substring(dotIndex + 1);
	}

	/**
	 * Cleans the path: leading, trailing and doubled separators and "." segments are removed and ".." segments
	 * remove the preceding segment. ".." segments that have no preceding segment are kept at the start, e.g.
	 * "/a/./b/../../../c/" gives "../c".
	 */
	public static String cleanPath(String path) {
		return RelativeUniformPath.of("").resolve(RelativeUniformPath.of(path)).toString();
	}

	/** Replaces all backslashes by forward slashes, independent of the platform. */
	public static String normalizeAllSeparators(String path) {
		return FileSystemUtils.normalizeSeparatorsPlatformIndependently(path);
	}

	/**
	 * Resolves the relative path against the folder that contains the element with the given uniform path and
	 * cleans the result (see {@link #cleanPath(String)}). For example, "../c/d.h" relative to "a/b/e.cpp" gives
	 * "a/c/d.h".
	 */
	public static String resolveRelativePath(String uniformPath, String relativePath) {
		return cleanPath(concatenate(getParentPath(uniformPath), relativePath));
	}

	/** Returns the path without its first {@code count} segments; the empty path if it has no more segments. */
	public static String removeFirstSegments(String path, int count) {
		List<String> segments = Arrays.asList(splitPath(path));
		if (count >= segments.size()) {
			return "";
		}
		return String.join(SEPARATOR, segments.subList(count, segments.size()));
	}

	/** Returns the path without its last {@code count} segments; the empty path if it has no more segments. */
	public static String removeLastSegments(String path, int count) {
		List<String> segments = Arrays.asList(splitPath(path));
		if (count >= segments.size()) {
			return "";
		}
		return String.join(SEPARATOR, segments.subList(0, segments.size() - count));
	}

	/**
	 * Returns the first segment of a path that starts with a project (e.g. "project" for "project/src/A.java").
	 * A path without separator is returned as it is.
	 */
	public static String extractProject(String projectAndPath) {
		int separatorIndex = projectAndPath.indexOf(SEPARATOR);
		if (separatorIndex < 0) {
			return projectAndPath;
		}
		return projectAndPath.substring(0, separatorIndex);
	}

	/**
	 * Returns the path after the first segment of a path that starts with a project (e.g. "src/A.java" for
	 * "project/src/A.java"). A path without separator is returned as it is, so a single segment has to be
	 * followed by a separator to be stripped.
	 */
	public static String stripProject(String projectAndPath) {
		return projectAndPath.substring(projectAndPath.indexOf(SEPARATOR) + 1);
	}

	/** Returns whether the path denotes an architecture file, i.e. its last segment ends with ".architecture". */
	public static boolean isArchitectureFile(String path) {
		return ARCHITECTURE_FILE_EXTENSION.equals(getExtension(path));
	}

	/** Returns whether the uniform path denotes an architecture file (see {@link #isArchitectureFile(String)}). */
	public static boolean isArchitectureFile(UniformPath uniformPath) {
		return isArchitectureFile(uniformPath.toString());
	}

	/**
	 * Returns whether the path denotes the root component of an architecture, i.e. it is an
	 * {@link UniformPath.EType#ARCHITECTURE architecture path} that ends with the architecture file (e.g.
	 * <code>-architectures-/dir/system.architecture</code>).
	 */
	public static boolean isArchitectureRootComponent(String path) {
		return path.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix() + SEPARATOR) && isArchitectureFile(path);
	}

	/**
	 * Returns the longest path that is equal to or an ancestor of each of the given paths.
	 *
	 * @throws IllegalArgumentException
	 *             if no paths are given or the paths are of different types and thus have no common prefix.
	 */
	public static UniformPath reduceToCommonPrefix(Collection<? extends UniformPath> uniformPaths) {
		if (uniformPaths.isEmpty()) {
			throw new IllegalArgumentException("Cannot determine the common prefix of no uniform paths");
		}
		UniformPath prefix = uniformPaths.iterator().next();
		for (UniformPath uniformPath : uniformPaths) {
			while (!prefix.equals(uniformPath) && !prefix.hasDescendant(uniformPath)) {
				if (prefix.isRoot()) {
					throw new IllegalArgumentException("Uniform paths " + uniformPaths + " have no common prefix");
				}
				prefix = prefix.getParent();
			}
		}
		return prefix;
	}

	/** Returns the index of the last unescaped separator in the path, or -1 if there is none. */
	private static int lastSeparatorIndex(String path) {
		for (int i = path.length() - 1; i >= 0; i--) {
			if (path.charAt(i) == '/' && (i == 0 || path.charAt(i - 1) != '\\')) {
				return i;
			}
		}
		return -1;
	}
}
