package com.melnevo.index.resource.rust;

import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.jspecify.annotations.Nullable;

/**
 * Handles Rust module path resolution following Rust's file-system based module layout conventions.
 * <p>
 * Rust uses a file-system based module system where the relationship between files and modules is
 * fully determined by the file structure (no manual declaration of files is required). The check framework does not understand
 * this, requiring the concatenation of module references with files manually. Two layouts are supported:
 * <ul>
 *   <li><b>Modern (2018+)</b>: {@code lib.rs} / {@code module.rs} alongside {@code module/submodule.rs}</li>
 *   <li><b>Legacy</b>: {@code mod.rs} / {@code module/submodule.rs}</li>
 * </ul>
 */
class RustModulePathResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/** File names that serve as module root files (everything else is treated as a leaf module). */
	private static final Set<String> MODULE_ROOT_FILES = Set.of("mod.rs", "lib.rs", "main.rs");
	/**
	 * Anchored at the end, so only a trailing ".rs" is stripped; "foo.rs.bak" or "rsx.rs" keep
	 * everything before the final ".rs".
	 */
	private static final Pattern RS_EXTENSION_PATTERN = Pattern.compile("\\.rs$");
	private static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile("::");

	private final BasicTokenElementIndex inputIndex;
	private final @Nullable RustCratePathsIndex cratePathsIndex;
	/**
	 * Shared with the caller: tokens loaded here are visible to whoever else holds this map, and
	 * entries are never evicted.
	 */
	private final ConcurrentMap<String, IncludedTokens> cachedTokens;
	/**
	 * Negative cache shared with the caller; once a path lands here it is treated as missing for
	 * the life of this set, even if it appears later.
	 */
	private final Set<String> nonExistingPaths;

	RustModulePathResolver(BasicTokenElementIndex inputIndex, @Nullable RustCratePathsIndex cratePathsIndex,
	                       ConcurrentMap<String, IncludedTokens> cachedTokens, Set<String> nonExistingPaths) {
		this.inputIndex = inputIndex;
		this.cratePathsIndex = cratePathsIndex;
		this.cachedTokens = cachedTokens;
		this.nonExistingPaths = nonExistingPaths;
	}

	/**
	 * Resolves a module name to a file path, trying layouts in order:
	 * direct child ({@code moduleDir/name.rs}), then legacy {@code mod.rs} ({@code moduleDir/name/mod.rs}).
	 * When called from a module root file (lib.rs/main.rs/mod.rs), searches the same directory.
	 * When called from a leaf file (module.rs), searches the stem subdirectory.
	 */
	Optional<String> resolveModulePath(String currentFilePath, String moduleName) {
		String parentDir = UniformPathUtils.getParentPath(currentFilePath);
		String currentFileName = UniformPathUtils.getElementName(currentFilePath);

		String moduleDir;
		// Root files own their directory, so children live beside them; a leaf "a/foo.rs" owns the
		// subdirectory "a/foo".
		if (MODULE_ROOT_FILES.contains(currentFileName)) {
			moduleDir = parentDir;
		} else {
			String baseName = RS_EXTENSION_PATTERN.matcher(currentFileName).replaceFirst("");
			// Example: "src/net.rs" gives "src/net", while a top-level "net.rs" gives just "net"
			// with no leading slash.
			moduleDir = parentDir.isEmpty() ? baseName : parentDir + "/" + baseName;
		}

		// The sibling file wins over the legacy layout when both "x.rs" and "x/mod.rs" exist.
		String siblingPath = moduleDir.isEmpty() ? moduleName + ".rs" : moduleDir + "/" + moduleName + ".rs";
		if (pathExists(siblingPath)) {
			return Optional.of(siblingPath);
		}

		String nestedPath = moduleDir.isEmpty() ? moduleName + "/mod.rs" : moduleDir + "/" + moduleName + "/mod.rs";
		if (pathExists(nestedPath)) {
			return Optional.of(nestedPath);
		}

		return Optional.empty();
	}

	/**
	 * Resolves a crate-root-relative module path (e.g., {@code "commands::prepare"}) by walking
	 * each path segment as a module, starting from the given crate root file.
	 */
	Optional<String> resolveModulePathFromCrateRoot(String crateRoot, String modulePath) {
		// An empty module path splits into one empty segment, which resolves to ".rs" or "/mod.rs"
		// and normally fails.
		String[] segments = PATH_SEPARATOR_PATTERN.split(modulePath);
		String currentFile = crateRoot;
		for (String segment : segments) {
			Optional<String> resolved = resolveModulePath(currentFile, segment);
			if (resolved.isEmpty()) {
				return Optional.empty();
			}
			// Each resolved file becomes the base for the next segment, so "a::b" from
			// "src/lib.rs" tries "src/a.rs", then "src/a/b.rs".
			currentFile = resolved.get();
		}
		return Optional.of(currentFile);
	}

	/**
	 * Resolves a path by walking each segment as a module, starting from the given file.
	 * Used for later parts of a path (e.g., {@code helper::format} resolves {@code helper} first,
	 * then {@code format} within the resolved {@code helper} file).
	 */
	Optional<String> resolveModulePathFromFile(String filePath, String modulePath) {
		String[] segments = PATH_SEPARATOR_PATTERN.split(modulePath);
		String currentFile = filePath;
		for (String segment : segments) {
			Optional<String> resolved = resolveModulePath(currentFile, segment);
			if (resolved.isEmpty()) {
				return Optional.empty();
			}
			currentFile = resolved.get();
		}
		return Optional.of(currentFile);
	}

	/**
	 * Resolves the parent module file for a given Rust file:
	 * <ul>
	 *   <li>{@code lib.rs}/{@code main.rs}/{@code mod.rs} → don't look in own dir, look for the own dir as sibling {@code .rs}
	 *   in the parent dir, then {@code mod.rs} in the parent dir</li>
	 *   <li>{@code module.rs} → look for {@code mod.rs} in own dir, then for the own dir as sibling {@code .rs} in the parent dir</li>
	 * </ul>
	 */
	Optional<String> resolveParentModulePath(String uniformPath) {
		String parentDir = UniformPathUtils.getParentPath(uniformPath);
		String fileName = UniformPathUtils.getElementName(uniformPath);

		if (MODULE_ROOT_FILES.contains(fileName)) {
			// For "src/foo/mod.rs" this gives "src", and dirName "foo", so "src/foo.rs" is tried
			// first.
			String grandParentDir = UniformPathUtils.getParentPath(parentDir);
			String dirName = UniformPathUtils.getElementName(parentDir);

			String siblingPath = grandParentDir.isEmpty() ? dirName + ".rs" : grandParentDir + "/" + dirName + ".rs";
			if (pathExists(siblingPath)) {
				return Optional.of(siblingPath);
			}

			String modPath = grandParentDir.isEmpty() ? "mod.rs" : grandParentDir + "/mod.rs";
			if (pathExists(modPath)) {
				return Optional.of(modPath);
			}
		} else {
			// For a leaf "src/foo/bar.rs", a "src/foo/mod.rs" wins over "src/foo.rs" when both
			// exist.
			String modPath = parentDir.isEmpty() ? "mod.rs" : parentDir + "/mod.rs";
			if (pathExists(modPath)) {
				return Optional.of(modPath);
			}

			String grandParentDir = UniformPathUtils.getParentPath(parentDir);
			String dirName = UniformPathUtils.getElementName(parentDir);
			String siblingPath = grandParentDir.isEmpty() ? dirName + ".rs" : grandParentDir + "/" + dirName + ".rs";
			if (pathExists(siblingPath)) {
				return Optional.of(siblingPath);
			}
		}

		return Optional.empty();
	}

	/**
	 * Finds the crate root (lib.rs or main.rs) for the crate that contains the given file.
	 * Uses the crate-paths index when available, otherwise walks up the directory tree.
	 */
	Optional<String> findCrateRoot(String uniformPath) {
		if (cratePathsIndex != null) {
			try {
				Optional<RustCrateInfo> crateInfo = cratePathsIndex.findCrateForFile(uniformPath);
				if (crateInfo.isPresent()) {
					// The index result is returned without checking that the file exists; only a
					// missing entry or a storage error falls through to the directory walk.
					return Optional.of(crateInfo.get().libPath());
				}
			} catch (StorageException e) {
				// A storage failure is logged at debug level and falls back to walking
				// directories.
				LOGGER.debug("Failed to look up crate root for {}: {}", uniformPath, e.getMessage());
			}
		}

		String dir = UniformPathUtils.getParentPath(uniformPath);
		// Top-level files are never checked, so a "lib.rs" at the repository root is never found
		// by the walk.
		while (!dir.isEmpty()) {
			// At each level lib.rs is preferred over main.rs, and the nearest ancestor wins.
			String libPath = dir + "/lib.rs";
			if (pathExists(libPath)) {
				return Optional.of(libPath);
			}
			String mainPath = dir + "/main.rs";
			if (pathExists(mainPath)) {
				return Optional.of(mainPath);
			}
			dir = UniformPathUtils.getParentPath(dir);
		}
		return Optional.empty();
	}

	/**
	 * A positive result is not cached; every hit queries the index again.
	 */
	boolean pathExists(String uniformPath) {
		if (nonExistingPaths.contains(uniformPath)) {
			return false;
		}
		try {
			BasicTokenElementInfo element = inputIndex.getTokenElement(uniformPath);
			if (element != null) {
				return true;
			}
			nonExistingPaths.add(uniformPath);
			return false;
		} catch (StorageException e) {
			// Storage errors are cached as missing too, so a transient failure hides the path for
			// the rest of this set's lifetime.
			nonExistingPaths.add(uniformPath);
			return false;
		}
	}

	@Nullable
	List<IToken> loadModuleTokens(String uniformPath) {
		// A cache hit returns tokens even for paths later marked missing; the negative cache is
		// not consulted here.
		IncludedTokens cached = cachedTokens.get(uniformPath);
		if (cached != null) {
			return cached.includedTokens;
		}
		try {
			BasicTokenElementInfo element = inputIndex.getTokenElement(uniformPath);
			if (element == null) {
				nonExistingPaths.add(uniformPath);
				return null;
			}
			List<IToken> tokens = ScannerUtils.getTokens(element.getText(), ELanguage.RUST, uniformPath);
			// Visibility is recorded along with the tokens; an element with a
			// HiddenTokenElementDetail is cached as not visible.
			boolean isVisible = element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty();
			cachedTokens.put(uniformPath, new IncludedTokens(uniformPath, tokens, isVisible));
			return tokens;
		} catch (StorageException e) {
			LOGGER.debug("Failed to load module file {}: {}", uniformPath, e.getMessage());
			// Unlike the missing-element case, a storage error does not add the path to the
			// negative cache, so it is retried on the next call.
			return null;
		}
	}

	/**
	 * Looks up crate info in the crates index, falling back to underscore-to-hyphen conversion
	 * for Rust crate names (e.g., "my_crate" -> "my-crate").
	 */
	Optional<RustCrateInfo> lookupCrateInfo(String crateName) throws StorageException {
		if (cratePathsIndex == null) {
			return Optional.empty();
		}
		Optional<RustCrateInfo> crateInfo = cratePathsIndex.getCrateInfo(crateName);
		if (crateInfo.isEmpty()) {
			// Only underscores are converted, and only after the exact name misses, so an exact
			// match always wins.
			String hyphenatedName = crateName.replace('_', '-');
			crateInfo = cratePathsIndex.getCrateInfo(hyphenatedName);
		}
		return crateInfo;
	}

	@Nullable
	RustCratePathsIndex getCratePathsIndex() {
		return cratePathsIndex;
	}
}
