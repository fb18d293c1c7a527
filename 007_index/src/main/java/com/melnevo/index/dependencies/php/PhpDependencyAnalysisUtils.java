package com.melnevo.index.dependencies.php;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities to help with analysing dependencies in PHP code.
 */
public class PhpDependencyAnalysisUtils {

	/**
	 * PHP namespace separator symbol. A single backslash (which is a special
	 * character in Java String literals)
	 */
	public static final String NAMESPACE_SEPARATOR = "\\";

	/**
	 * Creates a {@link PhpDependencyAnalysisUtils#NAMESPACE_SEPARATOR} separated
	 * qualified name from a given namespace and name. If namespace is empty, the
	 * name is returned.
	 */
	public static String toQualifiedName(String namespace, String name) {
		// An empty or null namespace means global scope, so the name stays unqualified; "A\B" and
		// "C" give "A\B\C".
		if (StringUtils.isEmpty(namespace)) {
			return name;
		}
		return namespace + NAMESPACE_SEPARATOR + name;
	}
}
