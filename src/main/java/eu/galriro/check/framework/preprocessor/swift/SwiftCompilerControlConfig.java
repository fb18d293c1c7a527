package eu.galriro.check.framework.preprocessor.swift;

import eu.galriro.check.framework.preprocessor.swift.platformconditions.SwiftPlatformConditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The configuration for interpreting Swift compiler control statements (conditional compilation
 * blocks): the assumed platform conditions and the enabled custom compilation flags. A custom flag
 * is enabled if and only if it is listed; all other flags are disabled.
 */
public final class SwiftCompilerControlConfig {

	/** The assumed platform conditions. */
	private final SwiftPlatformConditions platformConditions;

	/** The enabled custom compilation flags. */
	private final Set<String> enabledFlags;

	/** Constructor. */
	private SwiftCompilerControlConfig(SwiftPlatformConditions platformConditions, Set<String> enabledFlags) {
		this.platformConditions = platformConditions;
		this.enabledFlags = enabledFlags;
	}

	/**
	 * Returns a new configuration without platform conditions and without enabled flags. Each call
	 * returns a new instance.
	 */
	public static SwiftCompilerControlConfig emptyConfig() {
		return new SwiftCompilerControlConfig(SwiftPlatformConditions.parseConfig(""), Set.of());
	}

	/**
	 * Creates the configuration from the texts of the options for the platform conditions (see
	 * {@link SwiftPlatformConditions#parseConfig(String)}) and for the enabled custom flags (a comma-
	 * or newline-separated list). Missing options (null) define nothing.
	 *
	 * @throws IllegalArgumentException
	 *             if the platform conditions are invalid.
	 */
	public static SwiftCompilerControlConfig fromStringOptions(@Nullable String platformConditions,
			@Nullable String customFlags) {
		SwiftPlatformConditions conditions = SwiftPlatformConditions
				.parseConfig(Objects.requireNonNullElse(platformConditions, ""));
		Set<String> flags = Set.of();
		if (customFlags != null) {
			flags = Arrays.stream(customFlags.split("[,\\n\\r]")).map(String::strip).filter(flag -> !flag.isEmpty())
					.collect(Collectors.toUnmodifiableSet());
		}
		return new SwiftCompilerControlConfig(conditions, flags);
	}

	/** Returns the assumed platform conditions. */
	public SwiftPlatformConditions getPlatformConditions() {
		return platformConditions;
	}

	/** Returns whether the custom compilation flag with the given name is enabled. */
	public boolean isFlagEnabled(String flag) {
		return enabledFlags.contains(flag);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof SwiftCompilerControlConfig config
				&& platformConditions.equals(config.platformConditions) && enabledFlags.equals(config.enabledFlags);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(platformConditions, enabledFlags);
	}
}
