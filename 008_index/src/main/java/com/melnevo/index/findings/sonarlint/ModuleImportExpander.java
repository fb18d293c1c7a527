package com.melnevo.index.findings.sonarlint;

import eu.galriro.check.framework.typetracker.java.JavaPlatformModules;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Expands {@code import module Name;} statements into explicit imports by looking up named modules in
 * {@link JavaPlatformModules}.
 * <p>
 * The expander handles these constraints:
 * <ul>
 *   <li>Excludes conflicting imports and inner types ({@code $})</li>
 *   <li>Records line mappings to remap SonarLint issue lines back to original source</li>
 * </ul>
 */
public class ModuleImportExpander {

	/**
	 * Matches {@code import module Name;} Group 1: indentation, Group 2: module name, Group 3: rest of line (e.g., inline
	 * comment)
	 */
	private static final Pattern MODULE_IMPORT_PATTERN = Pattern.compile("^(\\s*)import\\s+module\\s+([\\w.]+)\\s*;(.*)$"
			, Pattern.MULTILINE);

	/** Matches single-type imports: {@code import java.util.List;} */
	private static final Pattern SINGLE_TYPE_IMPORT_PATTERN = Pattern.compile("^\\s*import\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

	/** Matches on-demand imports: {@code import java.util.*;} */
	private static final Pattern WILDCARD_IMPORT_PATTERN = Pattern.compile("^\\s*import\\s+([\\w.]+)\\.\\*\\s*;", Pattern.MULTILINE);

	/** Maps {@code import module Name;} to explicit {@code import org.example.Class;} statements. */
	public static ExpansionResult expandModuleImports(String sourceCode) {
		ImportContext importContext = parseImportContext(sourceCode);

		// First pass: collect all module types that will be expanded
		Matcher matcher = MODULE_IMPORT_PATTERN.matcher(sourceCode);
		// Modules are analysed together, so types from two different imported modules with the
		// same simple name are both excluded.
		Map<String, UnmodifiableSet<String>> moduleTypesToExpand = new LinkedHashMap<>();
		while (matcher.find()) {
			String moduleName = matcher.group(2);
			UnmodifiableSet<String> types = JavaPlatformModules.MODULE_TO_IMPORTS.get(moduleName);
			if (types != null && !types.isEmpty()) {
				moduleTypesToExpand.put(moduleName, types);
			}
		}

		// Analyze module types for simple name conflicts (for filtering during replacement)
		importContext.analyzeModuleForSimpleNameConflicts(moduleTypesToExpand);

		// Reset matcher for second pass
		matcher.reset();
		return computeExpansionResult(sourceCode, matcher, importContext);
	}

	/**
	 * Performs the actual expansion of module imports and collects line mapping information. Import conflicts (single-type
	 * and wildcard) are checked as we generate replacements.
	 */
	private static ExpansionResult computeExpansionResult(String sourceCode, Matcher matcher,
														  ImportContext importContext) {
		StringBuilder result = new StringBuilder();
		ModuleImportLineMapping lineMapping = new ModuleImportLineMapping();
		int currentLine = 1;
		int lastEnd = 0;

		while (matcher.find()) {
			// Counts the newlines skipped since the previous match so currentLine is the original
			// line of this import.
			currentLine += StringUtils.countLines(sourceCode.substring(lastEnd, matcher.start()));

			String moduleName = matcher.group(2);
			String restOfLine = matcher.group(3); // Capture before potentially using appendReplacement

			UnmodifiableSet<String> types = JavaPlatformModules.MODULE_TO_IMPORTS.get(moduleName);

			if (types == null || types.isEmpty()) {
				// Unknown modules are kept as a comment (+0 lines); restOfLine (e.g. an inline comment) is appended
				// unchanged
				matcher.appendReplacement(result, Matcher.quoteReplacement("/* import module " + moduleName + "; */" + restOfLine));
				// A replacement of one line records zero added lines; it still counts as a
				// transformation.
				lineMapping.addMapping(currentLine, 0);
			} else {
				// Skip inner classes and check for conflicts
				List<String> outerTypes = types.stream()
						.filter(type -> !type.contains("$"))
						.filter(type -> !importContext.isShadowedBySingleTypeImport(type))
						.filter(type -> !importContext.isShadowedByWildcardImport(type))
						.filter(type -> !importContext.hasSimpleNameConflict(type))
						.sorted()
						.toList();

				if (outerTypes.isEmpty()) {
					// Only conflicting or inner types - keep as removed
					matcher.appendReplacement(result, Matcher.quoteReplacement("/* import module " + moduleName + "; */" + restOfLine));
					lineMapping.addMapping(currentLine, 0);
					lastEnd = matcher.end();
					continue;
				}

				String expandedImports = outerTypes.stream()
						.map(type -> "import " + type + ";")
						.collect(Collectors.joining("\n"));

				// One original line becomes outerTypes.size() lines; record the additional lines so issue lines
				// can be remapped to the original source later
				int linesAdded = outerTypes.size() - 1;
				lineMapping.addMapping(currentLine, linesAdded);

				// restOfLine keeps any inline comment after the expanded imports
				matcher.appendReplacement(result, Matcher.quoteReplacement(expandedImports + restOfLine));
			}
			lastEnd = matcher.end();
		}

		matcher.appendTail(result);
		return new ExpansionResult(result.toString(), lineMapping);
	}

	/**
	 * Parses all single-type and wildcard imports from the source code.
	 */
	private static ImportContext parseImportContext(String sourceCode) {
		Set<String> existingSingleTypeImportNames = new HashSet<>();
		Set<String> wildcardImports = new HashSet<>();

		// Parse single-type imports: import java.util.List;
		Matcher singleTypeMatcher = SINGLE_TYPE_IMPORT_PATTERN.matcher(sourceCode);
		while (singleTypeMatcher.find()) {
			String fullMatch = singleTypeMatcher.group(0);
			// Skips any import whose text contains "module", which also hits ordinary packages
			// whose name contains that word.
			if (fullMatch.contains("module")) {
				continue; // Skip module imports, handled separately
			}
			String fqn = singleTypeMatcher.group(1);

			// Check if this is a single-type import (fully qualified name with '.')
			if (!fqn.contains(".")) {
				continue; // Defensive: skip unqualified names (shouldn't occur in valid Java)
			}
			// Nested type imports such as import com.example.Foo.Bar; contribute their last name ("Bar")
			String simpleName = getSimpleName(fqn);
			// Only simple names are stored, so any type with the same simple name counts as
			// shadowed.
			existingSingleTypeImportNames.add(simpleName);
		}

		// Parse wildcard imports: import java.util.*;
		Matcher wildcardMatcher = WILDCARD_IMPORT_PATTERN.matcher(sourceCode);
		while (wildcardMatcher.find()) {
			String packageName = wildcardMatcher.group(1);
			wildcardImports.add(packageName);
		}

		return new ImportContext(existingSingleTypeImportNames, wildcardImports);
	}

	private static String getSimpleName(String fullyQualifiedName) {
		int lastDot = fullyQualifiedName.lastIndexOf('.');
		return lastDot >= 0 ? fullyQualifiedName.substring(lastDot + 1) : fullyQualifiedName;
	}
}
