package org.solmerio.lib.commons.uniformpath;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts between {@link UniformPath}s and their string forms, for code that still works with (or stores)
 * uniform paths as plain strings.
 */
public class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the string form of a uniform path.
	 *
	 * @see UniformPath#parse(String)
	 */
	public static UniformPath convert(String uniformPath) {
		return UniformPath.parse(uniformPath);
	}

	/**
	 * Converts the string form of a relative uniform path.
	 *
	 * @see RelativeUniformPath#of(String)
	 */
	public static RelativeUniformPath convertRelative(String relativePath) {
		return RelativeUniformPath.of(relativePath);
	}

	/** Converts the string forms of uniform paths, keeping their order. */
	public static List<UniformPath> convertCollection(Collection<String> uniformPaths) {
		return uniformPaths.stream().map(UniformPathCompatibilityUtil::convert).collect(Collectors.toList());
	}

	/** Converts the string forms of uniform paths to a set. */
	public static Set<UniformPath> convertSet(Collection<String> uniformPaths) {
		return uniformPaths.stream().map(UniformPathCompatibilityUtil::convert).collect(Collectors.toSet());
	}

	/** Returns the string forms of the uniform paths, keeping their order. */
	public static List<String> asUniformPathStrings(Collection<? extends UniformPath> uniformPaths) {
		return uniformPaths.stream().map(UniformPath::toString).collect(Collectors.toList());
	}

	/** Returns the string forms of the uniform paths as a set. */
	public static Set<String> asUniformPathStringSet(Collection<? extends UniformPath> uniformPaths) {
		return uniformPaths.stream().map(UniformPath::toString).collect(Collectors.toSet());
	}

	/** Returns a copy of the pair list with the uniform paths (first elements) replaced by their string forms. */
	public static <T> PairList<String, T> convertPairList(PairList<? extends UniformPath, T> pairs) {
		return pairs.mapFirst(UniformPath::toString);
	}
}
