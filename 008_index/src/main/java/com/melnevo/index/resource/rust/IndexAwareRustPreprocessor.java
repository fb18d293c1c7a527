package com.melnevo.index.resource.rust;

import com.melnevo.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroRegistry;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Handles Cargo-specific preparation for Rust preprocessing on top of the
 * crate-agnostic {@link RustPreprocessor}.
 *
 * <p>
 * Two preparation steps are provided:
 * <ol>
 * <li><b>Cargo configuration</b> – overlays the configuration with the default
 * features and {@code CARGO_*} environment variables of the enclosing crate's
 * {@code Cargo.toml}.</li>
 * <li><b>Cross-file macro collection</b> – delegates to a
 * {@link RustMacroCollector} that resolves other modules via the token-element
 * index and collects their macro definitions into the registry.</li>
 * </ol>
 */
public class IndexAwareRustPreprocessor extends RustPreprocessor {

	private static final Logger LOGGER = LogManager.getLogger();

	private final RustMacroCollector macroCollector;

	/**
	 * Nullable because it is not available in every context. When constructed
	 * without a {@link RustCratePathsIndex}, no per-crate configuration is
	 * resolved and the preprocessor falls back to the base
	 * {@link RustPreprocessorConfig}.
	 */
	private final @Nullable RustCratePathsIndex cratePathsIndex;

	/**
	 * Full constructor with all helpers injectable.
	 */
	public IndexAwareRustPreprocessor(RustPreprocessorConfig config, BasicTokenElementIndex inputIndex,
			@Nullable RustCratePathsIndex cratePathsIndex, ConcurrentMap<String, IncludedTokens> cachedTokens,
			Set<String> nonExistingPaths,
			ConcurrentMap<String, Map<String, RustMacroDefinition>> crateExportedMacrosCache) {
		// The path resolver and the macro collector share the caches passed in here; passing the
		// same maps to several instances lets them reuse resolved tokens, known missing paths and
		// exported macros of each crate.
		super(config);
		this.cratePathsIndex = cratePathsIndex;
		RustModulePathResolver pathResolver =
				new RustModulePathResolver(inputIndex, cratePathsIndex, cachedTokens, nonExistingPaths);
		this.macroCollector = new RustMacroCollector(pathResolver, crateExportedMacrosCache);
	}

	/**
	 * Constructor without {@link RustCratePathsIndex} cargo configuration
	 * resolution. Internal caches are private to this instance.
	 */
	public IndexAwareRustPreprocessor(RustPreprocessorConfig config, BasicTokenElementIndex inputIndex) {
		// Fresh caches mean nothing is shared with other instances, and a null crate index
		// disables per-crate configuration.
		this(config, inputIndex, null, new ConcurrentHashMap<>(), new HashSet<>(), new ConcurrentHashMap<>());
	}

	/**
	 * Constructor with optional {@link RustCratePathsIndex} for per-crate
	 * configuration resolution. All internal caches are private to this
	 * instance.
	 */
	public IndexAwareRustPreprocessor(RustPreprocessorConfig config, BasicTokenElementIndex inputIndex,
			@Nullable RustCratePathsIndex cratePathsIndex) {
		this(config, inputIndex, cratePathsIndex, new ConcurrentHashMap<>(), new HashSet<>(),
				new ConcurrentHashMap<>());
	}

	@Override
	protected RustPreprocessorConfig getEffectiveConfig(String uniformPath) {
		// Without a crate index there is nothing to overlay, so the base configuration is used
		// unchanged for every file.
		if (cratePathsIndex == null) {
			return config;
		}
		// A storage failure during lookup only costs the per-crate overlay; preprocessing
		// continues with the base configuration instead of failing the file.
		try {
			Optional<RustCrateInfo> crateInfo = cratePathsIndex.findCrateForFile(uniformPath);
			if (crateInfo.isEmpty()) {
				return config;
			}
			// Features are replaced by the crate's default features and the CARGO_* variables are
			// added, so two files of different crates can see different cfg results under the same
			// base configuration.
			return config.withFeatures(crateInfo.get().defaultFeatures())
					.withEnvironmentVariables(crateInfo.get().cargoEnvironmentVariables());
		} catch (StorageException e) {
			// Logged at debug level only, since the fallback keeps preprocessing working and a
			// failure here may repeat for every file.
			LOGGER.debug("Failed to look up crate for {}: {}", uniformPath, e.getMessage());
			return config;
		}
	}

	@Override
	protected void collectMacroDefinitions(List<IToken> tokens, String uniformPath, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		// Cross-file macro collection is fully delegated; cfg replacements are passed on so the
		// collector can take the same cfg decisions as the base preprocessor.
		macroCollector.collectMacroDefinitions(tokens, uniformPath, registry, cfgReplacements);
	}
}
