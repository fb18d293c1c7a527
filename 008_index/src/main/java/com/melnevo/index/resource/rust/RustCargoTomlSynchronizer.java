package com.melnevo.index.resource.rust;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * {@link ChangeProcessorAnalysisStep} that parses all {@code Cargo.toml} files
 * in the input index and stores the resolved library entry point for each crate
 * into {@link RustCratePathsIndex}.
 *
 * Among other information the synchronizer extracts defined/default feature
 * flags and package metadata of each crate.
 *
 * Uses a simple line-by-line TOML parser that handles {@code [section]}
 * headers, {@code key = value} pairs and {@code #} comments; inline arrays are
 * kept as raw string values.
 */
public class RustCargoTomlSynchronizer extends ChangeProcessorAnalysisStep {

	public static final String CARGO_TOML_FILENAME = "Cargo.toml";

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String DEFAULT_LIB_PATH = "src/lib.rs";
	private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\"([^\"]+)\"");

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RustCratePathsIndex rustCratePathsIndex;

	@Override
	public void execute() throws StorageException {
		// Only files whose element name is exactly Cargo.toml are considered; the comparison is
		// case-sensitive.
		List<String> addedOrChangedCargoTomlFiles = filterCargoTomlFiles(delta.getAddedOrChangedKeysAsStrings());

		// Deletions are handled before the new entries are stored, so a crate re-added under the
		// same lib path in this delta is written after the removal and survives.
		handleCargoTomlDeletions();

		// Keyed by crate name; two manifests with the same package name overwrite each other in
		// the index, depending on storage order.
		PairList<String, RustCrateInfo> crateNameToInfo = new PairList<>();

		// Process added/changed Cargo.toml files
		for (String cargoTomlPath : addedOrChangedCargoTomlFiles) {
			BasicTokenElementInfo element = inputIndex.getTokenElement(cargoTomlPath);
			if (element == null) {
				LOGGER.warn("Cargo.toml file not found in index, skipping: {}", cargoTomlPath);
				continue;
			}
			Map<String, Object> manifest = parseTomlFile(cargoTomlPath, element.getText());
			String crateName = extractPackageName(manifest);
			// A manifest without a package name, such as a pure workspace root, registers no
			// crate.
			if (crateName == null) {
				LOGGER.debug("No [package].name found in {}, skipping", cargoTomlPath);
				continue;
			}
			String libPath = resolveLibPath(cargoTomlPath, manifest);
			if (libPath != null) {
				Set<String> definedFeatures = extractDefinedFeatures(manifest);
				Set<String> defaultFeatures = extractDefaultFeatures(manifest, definedFeatures);
				String version = extractPackageField(manifest, "version");
				String authors = extractAuthors(manifest);
				String description = extractPackageField(manifest, "description");
				RustCrateInfo crateInfo = new RustCrateInfo(libPath, definedFeatures, defaultFeatures, crateName,
						version, authors, description);
				crateNameToInfo.add(crateName, crateInfo);
				LOGGER.debug("Registered crate '{}' at '{}' with {} features ({} default)", crateName, libPath,
						definedFeatures.size(), defaultFeatures.size());
			}
		}
		// Called even when the list is empty, so the store sees one write per execution.
		rustCratePathsIndex.storeCrateInfo(crateNameToInfo);
	}

	/**
	 * Removes stored crate paths for deleted {@code Cargo.toml} files, preserving
	 * crates still owned by an enclosing alive {@code Cargo.toml}.
	 *
	 * Walks each crate's lib path parent directories, which are the exact set of
	 * candidate enclosing {@code Cargo.toml} locations, and asks the input index
	 * which of those still exist. A crate is then selected for removal if its
	 * innermost enclosing {@code Cargo.toml} is one of the deleted ones.
	 */
	private void handleCargoTomlDeletions() throws StorageException {
		// Copied into a set so the per-crate ownership checks are constant-time lookups.
		Set<String> deletedCargoTomlFiles = new HashSet<>(filterCargoTomlFiles(delta.getDeletedKeysAsStrings()));
		if (deletedCargoTomlFiles.isEmpty()) {
			return;
		}

		PairList<String, RustCrateInfo> allCrates = rustCratePathsIndex.getAllCrateInfo();
		// One batched existence query for all candidate manifest paths, instead of one index
		// lookup per ancestor per crate.
		Set<String> aliveCargoTomlPaths = inputIndex
				.getContainedUniformPaths(new ArrayList<>(collectAncestorCargoTomlPaths(allCrates)));
		// Crates are matched by lib path, not by name, since a deleted manifest can no longer be
		// parsed to learn its crate name.
		Set<String> libPathsToRemove = allCrates.stream().map(entry -> entry.getSecond().libPath())
				.filter(libPath -> isOwnedByDeletedCargoToml(libPath, deletedCargoTomlFiles,
						aliveCargoTomlPaths::contains))
				.collect(Collectors.toSet());
		rustCratePathsIndex.removeStoredCratePathsForLibPaths(libPathsToRemove);
	}

	/**
	 * Collects every non-empty ancestor directory {@code D} of any crate's lib
	 * path (starting with its parent directory) and returns
	 * {@code D + "/Cargo.toml"} for each.
	 */
	private static Set<String> collectAncestorCargoTomlPaths(PairList<String, RustCrateInfo> crates) {
		Set<String> candidates = new HashSet<>();
		for (int i = 0; i < crates.size(); i++) {
			String dir = UniformPathUtils.getParentPath(crates.getSecond(i).libPath());
			// Stops at the root: the empty parent is never turned into a bare "/Cargo.toml"
			// candidate, so a manifest at the repository root is not checked here.
			while (dir != null && !dir.isEmpty()) {
				// Example: lib path "a/b/src/lib.rs" yields "a/b/src/Cargo.toml", "a/b/Cargo.toml"
				// and "a/Cargo.toml".
				candidates.add(dir + "/" + CARGO_TOML_FILENAME);
				dir = UniformPathUtils.getParentPath(dir);
			}
		}
		return candidates;
	}

	/**
	 * Walks {@code libPath}'s ancestor {@code Cargo.toml} paths from innermost to
	 * outermost and returns the verdict of the first match. A crate is owned only
	 * by its <b>innermost</b> enclosing {@code Cargo.toml}.
	 */
	@VisibleForTesting
	static boolean isOwnedByDeletedCargoToml(String libPath, Set<String> deletedCargoTomlPaths,
											 Predicate<String> isAliveCargoToml) {
		String dir = UniformPathUtils.getParentPath(libPath);
		while (dir != null && !dir.isEmpty()) {
			String candidateCargoTomlPath = dir + "/" + CARGO_TOML_FILENAME;
			// The deleted check comes first, so a manifest that is both deleted and still reported
			// alive counts as deleted.
			if (deletedCargoTomlPaths.contains(candidateCargoTomlPath)) {
				return true;
			}
			// An alive, closer manifest owns the crate, so a deleted outer manifest such as a
			// workspace root does not remove it.
			if (isAliveCargoToml.test(candidateCargoTomlPath)) {
				return false;
			}
			dir = UniformPathUtils.getParentPath(dir);
		}
		// No enclosing manifest was found at all, so the crate is kept.
		return false;
	}

	/**
	 * Returns the package name from the {@code [package].name} field of a
	 * pre-parsed TOML manifest, or {@code null} if it is absent.
	 */
	private static String extractPackageName(Map<String, Object> manifest) {
		Object packageSection = manifest.get("package");
		if (packageSection instanceof Map) {
			Object name = ((Map<?, ?>) packageSection).get("name");
			if (name instanceof String) {
				return (String) name;
			}
		}
		return null;
	}

	/**
	 * Extracts the given field from the {@code [package]} section of a
	 * pre-parsed Cargo.toml manifest. Returns an empty string if absent.
	 */
	private static String extractPackageField(Map<String, Object> manifest, String fieldName) {
		Object packageSection = manifest.get("package");
		if (packageSection instanceof Map) {
			Object value = ((Map<?, ?>) packageSection).get(fieldName);
			if (value instanceof String) {
				return (String) value;
			}
		}
		// An empty string rather than null, so the CARGO_* environment map, which does not accept
		// null values, can always be built.
		return "";
	}

	/**
	 * Extracts the authors list from the {@code [package].authors} field of a
	 * pre-parsed TOML manifest. Returns an empty string if absent.
	 * Authors are colon-separated (matching Cargo's {@code CARGO_PKG_AUTHORS} format).
	 */
	private static String extractAuthors(Map<String, Object> manifest) {
		Object packageSection = manifest.get("package");
		if (!(packageSection instanceof Map)) {
			return "";
		}
		Object authors = ((Map<?, ?>) packageSection).get("authors");
		if (authors instanceof String authorsString) {
			// The parser keeps arrays as raw strings, so the authors value arrives as text like
			// ["A", "B"]; it becomes "A:B".
			return parseTomlArrayStringValues(authorsString);
		}
		return "";
	}

	/**
	 * Parses a TOML inline array of strings (e.g. {@code ["a", "b"]}) and joins
	 * them with colons.
	 */
	private static String parseTomlArrayStringValues(String arrayString) {
		List<String> values = new ArrayList<>();
		Matcher matcher = QUOTED_STRING_PATTERN.matcher(arrayString);
		// Each quoted entry is taken on its own; an entry containing an escaped quote is cut at
		// that quote, and empty strings are not matched.
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		return String.join(":", values);
	}

	/**
	 * Returns all keys of the {@code [features]} table in a pre-parsed TOML
	 * manifest, representing all {@code #[cfg(feature = "...")]} names defined for
	 * the crate.
	 *
	 * Returns an empty set when no {@code [features]} table is present.
	 */
	private static Set<String> extractDefinedFeatures(Map<String, Object> manifest) {
		Object featuresSection = manifest.get("features");
		if (featuresSection instanceof Map) {
			// Copied into a new mutable set; any key counts as a feature, including "default"
			// itself.
			return new HashSet<>(((Map<String, ?>) featuresSection).keySet());
		}
		return Set.of();
	}

	/**
	 * Returns the names of features enabled by default from the {@code [features]}
	 * table of a pre-parsed TOML manifest. Parses the {@code default = [...]} array
	 * entry, filtering out entries like {@code dep:some_crate} or
	 * {@code feature-name/sub} that reference non-feature identifiers. Returns an
	 * empty set when no {@code [features]} table or no {@code default} key is
	 * present.
	 *
	 * @param manifest        the parsed TOML manifest
	 * @param definedFeatures the set of all defined feature names, used to filter
	 *                        out non-feature entries like {@code dep:..} or {@code feat/..}
	 */
	private static Set<String> extractDefaultFeatures(Map<String, Object> manifest, Set<String> definedFeatures) {
		Object featuresSection = manifest.get("features");
		if (!(featuresSection instanceof Map)) {
			return Set.of();
		}
		Object defaultValue = ((Map<?, ?>) featuresSection).get("default");
		if (defaultValue == null) {
			return Set.of();
		}
		Set<String> result = new HashSet<>();
		// Only a string value is parsed; since the parser stores every value as a string, a
		// default array spread over several lines yields only its first line "[".
		if (defaultValue instanceof String) {
			result.addAll(parseTomlArrayString((String) defaultValue, definedFeatures));
		}
		return result;
	}

	/**
	 * Parses a simple TOML inline array string (e.g. {@code ["tokio", "serde"]})
	 * into a set of feature names. Only entries that correspond to defined features
	 * are included; dependency references ({@code dep:..}) and sub-feature
	 * references ({@code feat/..}) are naturally excluded.
	 */
	private static Set<String> parseTomlArrayString(String arrayString, Set<String> definedFeatures) {
		Set<String> result = new HashSet<>();
		Matcher matcher = QUOTED_STRING_PATTERN.matcher(arrayString);
		while (matcher.find()) {
			String item = matcher.group(1);
			// Example: default = ["std", "dep:serde", "std/alloc"] with defined features {std,
			// default} gives {std}.
			if (definedFeatures.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Resolves the library entry point path for a crate, given the uniform path of
	 * its {@code Cargo.toml} and an already-parsed TOML manifest. Checks for a
	 * custom {@code [lib].path} in the manifest; if absent, assumes the default
	 * {@code src/lib.rs}.
	 */
	@VisibleForTesting
	static String resolveLibPath(String cargoTomlPath, Map<String, Object> manifest) {
		String customLibPath = null;
		Object libSection = manifest.get("lib");
		if (libSection instanceof Map) {
			Object path = ((Map<?, ?>) libSection).get("path");
			if (path instanceof String) {
				customLibPath = (String) path;
			}
		}
		// The custom path is not checked for existence; a manifest without [lib] is always assumed
		// to have src/lib.rs.
		String relativePath = customLibPath != null ? customLibPath : DEFAULT_LIB_PATH;
		return resolveLibPathFromCargoTomlPath(cargoTomlPath, relativePath);
	}

	/**
	 * Resolves a path relative to the {@code Cargo.toml} directory.
	 */
	private static String resolveLibPathFromCargoTomlPath(String cargoTomlPath, String relativeLibPath) {
		String parentPath = UniformPathUtils.getParentPath(cargoTomlPath);
		// A Cargo.toml at the repository root has an empty parent, so the relative path is used as
		// is, without a leading slash.
		if (parentPath != null && !parentPath.isEmpty()) {
			return parentPath + "/" + relativeLibPath;
		}
		return relativeLibPath;
	}

	/**
	 * Parses TOML content and returns the full document as a map structure.
	 * Returns an empty map if parsing fails.
	 */
	private static Map<String, Object> parseTomlFile(String path, String content) {
		try {
			return parseSimpleToml(content);
		} catch (RuntimeException e) {
			LOGGER.warn("Error parsing Cargo.toml at {}: {}", path, e.getMessage());
			return new HashMap<>();
		}
	}

	/**
	 * Minimal TOML parser that handles {@code [section]} headers and
	 * {@code key = value} pairs. Values are stored as strings, with surrounding
	 * quotes removed; arrays and other TOML constructs are not interpreted.
	 *
	 * Dotted section names are inserted into the hierarchy as nested maps, e.g.
	 * {@code [workspace.dependencies]} takes the {@code workspace} section
	 * and inserts a new map {@code dependencies} into it.
	 */
	@VisibleForTesting
	static Map<String, Object> parseSimpleToml(String content) {
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> currentSection = result;

		for (String line : content.lines().toList()) {
			line = line.trim();
			// Only whole-line comments are dropped; a trailing "# ..." after a value stays part of
			// that value.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Array-of-tables headers like [[bin]] are also taken as a section; the inner brackets
			// stay in the name.
			if (line.startsWith("[") && line.endsWith("]")) {
				// New section header e.g. "[package]" or "[workspace.dependencies]"
				String sectionName = line.substring(1, line.length() - 1).trim();
				currentSection = resolveDottedSection(result, sectionName);
			} else {
				// Key-value pair in current section
				int equalsIndex = line.indexOf('=');
				// Lines without '=' or starting with it are skipped, which also drops continuation
				// lines of multi-line arrays.
				if (equalsIndex <= 0) {
					continue;
				}
				String key = line.substring(0, equalsIndex).trim();
				// Only the first '=' splits, so values may contain further '=' characters.
				String value = line.substring(equalsIndex + 1).trim();
				if ((value.startsWith("\"") && value.endsWith("\"")) ||
						(value.startsWith("'") && value.endsWith("'"))) {
					value = value.substring(1, value.length() - 1);
				}
				// A later duplicate key overwrites the earlier one.
				currentSection.put(key, value);
			}
		}
		return result;
	}

	/**
	 * Resolves a (possibly dotted) TOML section name against the root map,
	 * traversing nested maps and creating them as needed. For example,
	 * {@code "workspace.dependencies"} looks up or creates
	 * {@code root["workspace"]["dependencies"]} as a nested map.
	 */
	private static Map<String, Object> resolveDottedSection(Map<String, Object> root, String sectionName) {
		String[] segments = sectionName.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < segments.length; i++) {
			String segment = segments[i].trim();
			Object existing = section.get(segment);
			Map<String, Object> child;
			// A dotted header reuses an existing table, so [a] then [a.b] nests b inside the same
			// map; a plain string value at that key is replaced by a new table.
			if (existing instanceof Map) {
				child = (Map<String, Object>) existing;
			} else {
				child = new HashMap<>();
				section.put(segment, child);
			}
			section = child;
		}
		return section;
	}

	private static List<String> filterCargoTomlFiles(List<String> paths) {
		return CollectionUtils.filter(paths, uniformPath -> UniformPathUtils.getElementName(uniformPath)
				.equals(RustCargoTomlSynchronizer.CARGO_TOML_FILENAME));
	}
}
