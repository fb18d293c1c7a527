package eu.galriro.check.framework.typetracker.java;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Resolves on-demand imports ("import java.util.*;") of packages of the Java platform to the
 * simple names of the types they import.
 */
public class WildcardImportResolver {

	/** Constructor. */
	private WildcardImportResolver() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the simple names of the public top-level types of the given package of the Java
	 * platform, or an empty set for packages outside the platform.
	 */
	public static UnmodifiableSet<String> getTypesInPackage(String packageName) {
		Set<String> types = JavaPlatformModules.PACKAGE_TO_TYPES.getOrDefault(packageName, Set.of());
		return CollectionUtils.asUnmodifiable(types.stream().map(type -> type.substring(packageName.length() + 1))
				.filter(simpleName -> !simpleName.contains("$")).collect(Collectors.toSet()));
	}
}
