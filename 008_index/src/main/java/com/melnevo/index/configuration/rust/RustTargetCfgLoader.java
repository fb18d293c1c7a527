package com.melnevo.index.configuration.rust;

import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.resources.Resource;
import org.jspecify.annotations.Nullable;

/**
 * Loads Rust target configuration from cfg files for specific target triples.
 *
 * <p>Target configuration files are resources relative to this class:
 * {@code target-cfg/<target-triple>.cfg}
 *
 * <p>Custom cfg flags from the UI override or extend the target configuration.
 */
public class RustTargetCfgLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String RESOURCE_PATH = "target-cfg/";

	/**
	 * Caches per triple, including misses as empty Optionals, so an unknown triple is looked up
	 * once and then only warned about on each build.
	 */
	private static final ConcurrentMap<String, Optional<RustPreprocessorConfig>> CACHE = new ConcurrentHashMap<>();

	private RustTargetCfgLoader() {
		// Utility class
	}

	/**
	 * Loads the configuration for a specific target triple.
	 *
	 * @param targetTriple The target triple (e.g., {@code "x86_64-unknown-linux-gnu"}).
	 * @return The configuration for the target, or {@link Optional#empty()} if the target is not supported.
	 */
	private static Optional<RustPreprocessorConfig> loadForTarget(String targetTriple) {
		// The computed config is shared between callers, so it is only ever read, through
		// mergeFrom.
		return CACHE.computeIfAbsent(targetTriple, RustTargetCfgLoader::loadFromResource);
	}

	/**
	 * Loads a configuration from a resource file.
	 *
	 * @param targetTriple The target triple to find a configuration for.
	 * @return The configuration, or {@link Optional#empty()} if not found.
	 */
	private static Optional<RustPreprocessorConfig> loadFromResource(String targetTriple) {
		Optional<Resource> resource = loadTargetTripleResource(targetTriple);
		if (resource.isEmpty()) {
			return Optional.empty();
		}
		// A present resource always yields a config, even if every line is a comment or blank.
		return Optional.of(parseConfig(resource.get().getLines()));
	}

	/**
	 * Loads a target triple cfg resource by target triple name.
	 *
	 * @param targetTriple The target triple to load (e.g., {@code "x86_64-unknown-linux-gnu"}).
	 * @return The resource containing the target configuration, or {@link Optional#empty()} if not found.
	 */
	public static Optional<Resource> loadTargetTripleResource(String targetTriple) {
		// For "x86_64-unknown-linux-gnu" this resolves "target-cfg/x86_64-unknown-linux-gnu.cfg"
		// relative to this class's package.
		String resourcePath = RESOURCE_PATH + targetTriple + ".cfg";
		return Resource.asOptional(RustTargetCfgLoader.class, resourcePath);
	}

	/**
	 * Parses a configuration from resource lines.
	 *
	 * <p>Format:
	 * <ul>
	 *   <li>Simple flag: {@code test}</li>
	 *   <li>Key-value: {@code target_os="linux"}</li>
	 *   <li>Comments: lines starting with {@code #}</li>
	 * </ul>
	 *
	 * @param lines The lines from the resource file.
	 * @return The parsed configuration.
	 */
	public static RustPreprocessorConfig parseConfig(List<String> lines) {
		RustPreprocessorConfig.Builder builder = RustPreprocessorConfig.builder();
		parseIntoBuilder(lines, builder);
		return builder.build();
	}

	/** Parses lines into a builder, ignoring comments and empty lines. */
	private static void parseIntoBuilder(List<String> lines, RustPreprocessorConfig.Builder builder) {
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}

			// Parse key=value or simple flag
			int eqIndex = trimmed.indexOf('=');
			// Splitting at the first '=' keeps later '=' characters in the value: a="b=c" gives
			// key a and value b=c.
			if (eqIndex == -1) {
				// Simple flag without value (e.g., "test", "miri")
				builder.withFlag(trimmed);
			} else {
				// Key-value pair (e.g., target_os="linux")
				String key = trimmed.substring(0, eqIndex);
				String value = trimmed.substring(eqIndex + 1);
				// Only one surrounding pair of quotes is removed; a lone quote character "\"" is
				// both start and end and would shrink to empty.
				if (value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				// For keys that take multiple values, convert to a flag
				if (builder.hasKeyValue(key)) {
					// Already has this key, treat as additional flag
					builder.withFlag(trimmed);
				} else {
					// The first value of a key is stored as a key-value; repeats such as a second
					// feature="x" are kept whole as a flag line instead of overwriting it.
					builder.withKeyValue(key, value);
				}
			}
		}
	}

	/**
	 * Builds a configuration from the given target triple and optional custom flags.
	 *
	 * <p>The configuration uses:
	 * <ol>
	 *   <li>The target-specific configuration if the target triple is known (an unknown target triple is ignored)</li>
	 *   <li>Custom flags from {@code customFlags} override or extend the base configuration</li>
	 * </ol>
	 *
	 * @param targetTriple The target triple, or null for none.
	 * @param customFlags  Custom cfg flags from UI (newline-separated), or null.
	 * @return The combined configuration.
	 */
	public static RustPreprocessorConfig buildConfig(
			@Nullable String targetTriple,
			@Nullable String customFlags
	) {
		// Target flags are merged first so custom flags parsed afterwards see its keys and add to
		// rather than replace them.
		RustPreprocessorConfig.Builder builder = RustPreprocessorConfig.builder();

		// Start with target-specific configuration if known
		if (targetTriple != null && !targetTriple.isEmpty()) {
			Optional<RustPreprocessorConfig> targetConfig = loadForTarget(targetTriple);
			if (targetConfig.isPresent()) {
				builder.mergeFrom(targetConfig.get());
			} else {
				LOGGER.warn("Unknown Rust target triple '{}'. Ignoring.", targetTriple);
			}
		}

		// Apply custom flags (override or extend target config)
		if (customFlags != null && !customFlags.isBlank()) {
			// String.lines splits on \n, \r and \r\n, so text from any platform is handled.
			List<String> lines = customFlags.lines().toList();
			parseIntoBuilder(lines, builder);
		}

		return builder.build();
	}
}
