package eu.galriro.check.framework.preprocessor.swift.platformconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The platform conditions assumed when Swift conditional compilation blocks are interpreted: the
 * values of {@code os}, {@code arch} and {@code targetEnvironment}, the versions of {@code swift}
 * and {@code compiler} and the modules (with optional version) for {@code canImport}. A platform
 * condition that is not defined is never satisfied.
 * <p>
 * The configuration text has one definition "name := value" per line, e.g. "os := macOS",
 * "swift := 5.9" or "canImport := MyModule, 5.8". The names with a single value may be defined
 * on several lines to allow several values.
 */
public final class SwiftPlatformConditions {

	/** The platform conditions whose argument is compared with the defined values. */
	private static final Set<String> VALUE_CONDITIONS = Set.of("os", "arch", "targetEnvironment");

	/** The platform conditions whose argument is a version comparison. */
	private static final Set<String> VERSION_CONDITIONS = Set.of("swift", "compiler");

	/** The platform condition for importable modules. */
	private static final String CAN_IMPORT = "canImport";

	/** Matches a definition line. */
	private static final Pattern DEFINITION_PATTERN = Pattern.compile("([A-Za-z_]\\w*)\\s*:=\\s*(.*)");

	/** Matches an identifier (e.g. an operating system name). */
	private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_]\\w*");

	/** Matches a module name, which may be qualified with dots. */
	private static final Pattern MODULE_PATTERN = Pattern.compile("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*");

	/** Matches a version such as "5.9" or "5.9.1". */
	private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

	/** Matches the argument of a version condition, e.g. "&gt;=5.9". */
	private static final Pattern VERSION_COMPARISON_PATTERN = Pattern.compile("(>=|<)\\s*(\\d+(\\.\\d+)*)");

	/** Matches the version label of a canImport condition with its version. */
	private static final Pattern IMPORT_VERSION_PATTERN = Pattern
			.compile("(_version|_underlyingVersion)\\s*:\\s*(\\d+(\\.\\d+)*)");

	/** The defined values of the value conditions by condition name. */
	private final Map<String, Set<String>> values = new HashMap<>();

	/** The defined versions of the version conditions by condition name. */
	private final Map<String, String> versions = new HashMap<>();

	/** The importable modules, mapped to their version or null if it is not defined. */
	private final Map<String, @Nullable String> importableModules = new HashMap<>();

	/** Constructor. */
	private SwiftPlatformConditions() {
		// created by parseConfig
	}

	/**
	 * Parses the given configuration text (see class comment); blank lines are ignored and an empty
	 * text defines no platform condition.
	 *
	 * @throws IllegalArgumentException
	 *             if a line is no valid definition.
	 */
	public static SwiftPlatformConditions parseConfig(String config) {
		SwiftPlatformConditions conditions = new SwiftPlatformConditions();
		for (String line : config.split("\\R")) {
			if (!line.isBlank()) {
				conditions.addDefinition(line.strip());
			}
		}
		return conditions;
	}

	/** Adds the definition of the given (stripped, non-empty) line. */
	private void addDefinition(String line) {
		Matcher matcher = DEFINITION_PATTERN.matcher(line);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid definition '" + line + "', expected 'name := value'");
		}
		String name = matcher.group(1);
		String value = matcher.group(2).strip();
		if (VALUE_CONDITIONS.contains(name)) {
			requireMatch(IDENTIFIER_PATTERN, value, name);
			values.computeIfAbsent(name, key -> new HashSet<>()).add(value);
		} else if (VERSION_CONDITIONS.contains(name)) {
			requireMatch(VERSION_PATTERN, value, name);
			if (versions.putIfAbsent(name, value) != null) {
				throw new IllegalArgumentException("The version of '" + name + "' is defined more than once");
			}
		} else if (CAN_IMPORT.equals(name)) {
			String[] parts = value.split(",", -1);
			if (parts.length > 2) {
				throw new IllegalArgumentException(
						"Invalid value '" + value + "' for 'canImport', expected 'Module' or 'Module, version'");
			}
			String module = parts[0].strip();
			requireMatch(MODULE_PATTERN, module, name);
			String version = null;
			if (parts.length == 2) {
				version = parts[1].strip();
				requireMatch(VERSION_PATTERN, version, name);
			}
			importableModules.put(module, version);
		} else {
			throw new IllegalArgumentException("Unknown platform condition '" + name + "', expected one of os, arch, "
					+ "targetEnvironment, swift, compiler, canImport");
		}
	}

	/** Throws an exception if the given value of the condition with the given name does not match the pattern. */
	private static void requireMatch(Pattern pattern, String value, String name) {
		if (!pattern.matcher(value).matches()) {
			throw new IllegalArgumentException("Invalid value '" + value + "' for '" + name + "'");
		}
	}

	/**
	 * Returns whether the platform condition with the given name and argument text (the text
	 * between the parentheses, e.g. "iOS" for "os(iOS)", "&gt;=5.9" for "swift(&gt;=5.9)" or
	 * "Foo, _version: 1.2" for "canImport(Foo, _version: 1.2)") is satisfied. Conditions that are
	 * not defined (including unknown ones) are not satisfied.
	 *
	 * @throws IllegalArgumentException
	 *             if the argument is invalid for the condition.
	 */
	public boolean isSatisfied(String conditionName, String argument) {
		String trimmedArgument = argument.strip();
		if (VERSION_CONDITIONS.contains(conditionName)) {
			Matcher matcher = VERSION_COMPARISON_PATTERN.matcher(trimmedArgument);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("Invalid argument '" + trimmedArgument + "' of " + conditionName
						+ "(), expected '>=' or '<' and a version");
			}
			String definedVersion = versions.get(conditionName);
			if (definedVersion == null) {
				return false;
			}
			boolean atLeast = compareVersions(definedVersion, matcher.group(2)) >= 0;
			return ">=".equals(matcher.group(1)) == atLeast;
		}
		if (CAN_IMPORT.equals(conditionName)) {
			return canImport(trimmedArgument);
		}
		Set<String> definedValues = values.get(conditionName);
		return definedValues != null && definedValues.contains(trimmedArgument);
	}

	/** Returns whether the canImport condition with the given argument is satisfied. */
	private boolean canImport(String argument) {
		int comma = argument.indexOf(',');
		String module = (comma < 0 ? argument : argument.substring(0, comma)).strip();
		if (!importableModules.containsKey(module)) {
			return false;
		}
		if (comma < 0) {
			return true;
		}
		Matcher matcher = IMPORT_VERSION_PATTERN.matcher(argument.substring(comma + 1).strip());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid version argument in canImport(" + argument + ")");
		}
		String definedVersion = importableModules.get(module);
		return definedVersion != null && compareVersions(definedVersion, matcher.group(2)) >= 0;
	}

	/**
	 * Compares two versions component by component; missing components count as 0 (so "5" equals
	 * "5.0").
	 */
	private static int compareVersions(String version1, String version2) {
		String[] components1 = version1.split("\\.");
		String[] components2 = version2.split("\\.");
		for (int i = 0; i < Math.max(components1.length, components2.length); i++) {
			long component1 = i < components1.length ? Long.parseLong(components1[i]) : 0;
			long component2 = i < components2.length ? Long.parseLong(components2[i]) : 0;
			if (component1 != component2) {
				return Long.compare(component1, component2);
			}
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof SwiftPlatformConditions conditions && values.equals(conditions.values)
				&& versions.equals(conditions.versions) && importableModules.equals(conditions.importableModules);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(values, versions, importableModules);
	}
}
