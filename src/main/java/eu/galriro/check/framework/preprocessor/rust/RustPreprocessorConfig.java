package eu.galriro.check.framework.preprocessor.rust;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The configuration the Rust preprocessor evaluates conditional compilation against: the set cfg
 * options of the target, i.e. names without value (such as {@code unix} or {@code test}) and
 * key-value pairs (such as {@code target_os="linux"} or {@code feature="std"}, where a key may have
 * several values), plus the environment variables that {@code env!} calls resolve to. Instances are
 * immutable and may be shared.
 */
public final class RustPreprocessorConfig {

	/** The cfg key under which the enabled crate features are stored. */
	private static final String FEATURE_KEY = "feature";

	/** The configuration without any cfg option or environment variable. */
	private static final RustPreprocessorConfig DEFAULT_CONFIG = builder().build();

	/** The set cfg names without value. */
	private final ImmutableSet<String> flags;

	/** The set cfg key-value pairs. */
	private final ImmutableSetMultimap<String, String> keyValues;

	/** The environment variables by name. */
	private final ImmutableMap<String, String> environmentVariables;

	/** Constructor. */
	private RustPreprocessorConfig(Set<String> flags, SetMultimap<String, String> keyValues,
			Map<String, String> environmentVariables) {
		this.flags = ImmutableSet.copyOf(flags);
		this.keyValues = ImmutableSetMultimap.copyOf(keyValues);
		this.environmentVariables = ImmutableMap.copyOf(environmentVariables);
	}

	/** Returns a new builder for a configuration. */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the configuration used when no target configuration is known: no cfg option is set
	 * (so only negated conditions hold) and no environment variable is known.
	 */
	public static RustPreprocessorConfig defaultConfig() {
		return DEFAULT_CONFIG;
	}

	/** Returns a copy of this configuration whose enabled features are exactly the given ones. */
	public RustPreprocessorConfig withFeatures(Collection<String> features) {
		SetMultimap<String, String> newKeyValues = LinkedHashMultimap.create(keyValues);
		newKeyValues.replaceValues(FEATURE_KEY, features);
		return new RustPreprocessorConfig(flags, newKeyValues, environmentVariables);
	}

	/**
	 * Returns a copy of this configuration with the given environment variables added (replacing
	 * known variables of the same name).
	 */
	public RustPreprocessorConfig withEnvironmentVariables(Map<String, String> variables) {
		Map<String, String> newVariables = new LinkedHashMap<>(environmentVariables);
		newVariables.putAll(variables);
		return new RustPreprocessorConfig(flags, keyValues, newVariables);
	}

	/** Returns whether the cfg name without value is set. */
	/* package */ boolean isFlagSet(String name) {
		return flags.contains(name);
	}

	/** Returns whether the cfg key has the given value. */
	/* package */ boolean hasKeyValue(String key, String value) {
		return keyValues.containsEntry(key, value);
	}

	/** Returns the value of the environment variable with the given name, or null if unknown. */
	/* package */ @Nullable String getEnvironmentVariable(String name) {
		return environmentVariables.get(name);
	}

	/** Builder for a {@link RustPreprocessorConfig}. */
	public static final class Builder {

		/** The set cfg names without value. */
		private final Set<String> flags = new LinkedHashSet<>();

		/** The set cfg key-value pairs. */
		private final SetMultimap<String, String> keyValues = LinkedHashMultimap.create();

		/** The environment variables by name. */
		private final Map<String, String> environmentVariables = new LinkedHashMap<>();

		/** Constructor. */
		private Builder() {
		}

		/**
		 * Sets the given cfg option line. A line without '=' is a name without value (e.g.
		 * {@code unix}); a line {@code key="value"} adds the value to the key, like
		 * {@link #withKeyValue(String, String)}.
		 */
		public Builder withFlag(String flag) {
			int equalsIndex = flag.indexOf('=');
			if (equalsIndex < 0) {
				flags.add(flag);
				return this;
			}
			String value = flag.substring(equalsIndex + 1);
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			return withKeyValue(flag.substring(0, equalsIndex), value);
		}

		/** Adds the given (unquoted) value to the cfg key. */
		public Builder withKeyValue(String key, String value) {
			keyValues.put(key, value);
			return this;
		}

		/** Returns whether the cfg key has a value already. */
		public boolean hasKeyValue(String key) {
			return keyValues.containsKey(key);
		}

		/** Adds all cfg options and environment variables of the given configuration. */
		public Builder mergeFrom(RustPreprocessorConfig config) {
			flags.addAll(config.flags);
			keyValues.putAll(config.keyValues);
			environmentVariables.putAll(config.environmentVariables);
			return this;
		}

		/** Builds the configuration. */
		public RustPreprocessorConfig build() {
			return new RustPreprocessorConfig(flags, keyValues, environmentVariables);
		}
	}
}
