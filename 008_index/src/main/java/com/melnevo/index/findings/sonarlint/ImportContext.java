package com.melnevo.index.findings.sonarlint;

import eu.galriro.check.framework.typetracker.java.WildcardImportResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Tracks existing imports in a source file to detect conflicts with expanded module imports. Java doesn't allow
 * importing a type that would conflict (same simple name, different package).
 *
 * <p>
 * <b>Limitations of this conflict detection:</b>
 * </p>
 * <ul>
 *   <li>Only detects conflicts involving types being imported (simple name vs. module types), not conflicts between module types themselves</li>
 *   <li>Wildcard imports don't detect conflicts (checks wildcard candidates against existing wildcards only)</li>
 *   <li>If wildcard candidates themselves conflict (org.a.Utils vs org.b.Utils), javac will report the error later</li>
 * </ul>
 * <p>
 * In practice, these edge cases don't occur when expanding real JDK modules because the expander filters out all
 * conflicting types before generating imports. As a result, only one type per simple name exists in the expanded imports
 * and no intra-expansion conflicts arise.
 */
class ImportContext {

	private final Set<String> existingSingleTypeImportNames;

	private final Set<String> wildcardImports;

	/**
	 * Filled by analyzeModuleForSimpleNameConflicts; repeated calls add to it instead of replacing
	 * it.
	 */
	private final Map<String, List<String>> simpleNameToFqns = new HashMap<>();

	private final Set<String> conflictingSimpleNames = new HashSet<>();

	ImportContext(Set<String> existingSingleTypeImportNames, Set<String> wildcardImports) {
		this.existingSingleTypeImportNames = existingSingleTypeImportNames;
		this.wildcardImports = wildcardImports;
	}

	/**
	 * Returns true if a type with this fully qualified name would conflict with an existing single-type import.
	 */
	boolean isShadowedBySingleTypeImport(String fullyQualifiedName) {
		String simpleName = getSimpleName(fullyQualifiedName);
		return existingSingleTypeImportNames.contains(simpleName);
	}

	/**
	 * Returns true if a type with the simple name of this fully qualified name is provided by one of the existing
	 * wildcard imports.
	 */
	boolean isShadowedByWildcardImport(String fullyQualifiedName) {
		String packageName = getPackageName(fullyQualifiedName);
		String simpleName = getSimpleName(fullyQualifiedName);

		// Check the type's own package if it is imported by wildcard
		if (wildcardImports.contains(packageName)) {
			// This check is already covered by the loop below, which scans every wildcard package
			// including this one.
			UnmodifiableSet<String> typesInPackage = WildcardImportResolver.getTypesInPackage(packageName);
			if (typesInPackage.contains(simpleName)) {
				return true;
			}
		}

		// Check all wildcard-imported packages
		for (String wildcardPackage : wildcardImports) {
			UnmodifiableSet<String> typesInWildcard = WildcardImportResolver.getTypesInPackage(wildcardPackage);
			if (typesInWildcard.contains(simpleName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Analyzes the expanded module types for simple name conflicts. Call this before generating imports to detect
	 * conflicts between module types. Only pass types that will actually be included in the expanded imports.
	 */
	void analyzeModuleForSimpleNameConflicts(Map<String, UnmodifiableSet<String>> moduleTypes) {
		for (UnmodifiableSet<String> types : moduleTypes.values()) {
			for (String fqn : types) {
				// Skip inner classes (containing $)
				if (fqn.contains("$")) {
					continue;
				}
				String simpleName = getSimpleName(fqn);
				simpleNameToFqns.computeIfAbsent(simpleName, s -> new ArrayList<>()).add(fqn);
			}
		}

		// Find simple names with multiple fully qualified names (conflicts)
		for (Map.Entry<String, List<String>> entry : simpleNameToFqns.entrySet()) {
			// Every type sharing a conflicting simple name is excluded, not just all but one.
			if (entry.getValue().size() > 1) {
				conflictingSimpleNames.add(entry.getKey());
			}
		}
	}

	/**
	 * Returns true if the given fullyQualifiedName has a simple name that conflicts with multiple types from the
	 * analyzed module. Such types should be excluded from import expansion.
	 */
	boolean hasSimpleNameConflict(String fullyQualifiedName) {
		String simpleName = getSimpleName(fullyQualifiedName);
		return conflictingSimpleNames.contains(simpleName);
	}

	private static String getPackageName(String fullyQualifiedName) {
		int lastDot = fullyQualifiedName.lastIndexOf('.');
		// A name without a dot is treated as being in the default package, giving an empty string.
		return lastDot >= 0 ? fullyQualifiedName.substring(0, lastDot) : "";
	}

	private static String getSimpleName(String fqn) {
		int lastDot = fqn.lastIndexOf('.');
		return lastDot >= 0 ? fqn.substring(lastDot + 1) : fqn;
	}
}
