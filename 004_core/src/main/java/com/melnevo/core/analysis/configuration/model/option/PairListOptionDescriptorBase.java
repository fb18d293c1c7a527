package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;

import java.lang.reflect.Field;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** A list of key-value pairs description used for config options in the {@link IConfiguration} classes. */
public abstract class PairListOptionDescriptorBase<T> extends ConfigOptionDescriptorBase {
	private static final long serialVersionUID = 1L;

	private static final String PART_SEPARATOR = "->";
	private static final String PART_SEPARATOR_WITH_SPACE = " " + PART_SEPARATOR + " ";

	/**
	 * Creates a new pair-list option based on the given field and generic.
	 */
	protected PairListOptionDescriptorBase(ConfigExposed annotation, Field field, Class<T> genericType) {
		super(annotation, field, genericType.getSimpleName());
	}

	/**
	 * Dummy constructor used by Jackson for deserialization.
	 */
	protected PairListOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseFromString(optionValue, this::parseSecond);
	}

	/** Parses a pair list from a string. */
	protected static <T> PairList<String, T> parseFromString(String optionValue,
															 FunctionWithException<String, T, ProjectConfigurationException> secondValueParser)
			throws ProjectConfigurationException {
		PairList<String, T> result = new PairList<>();

		// A null or empty value gives an empty pair list instead of an error.
		if (!StringUtils.isEmpty(optionValue)) {
			// Pairs are separated by commas or newlines, so neither keys nor values can contain a
			// comma or a line break.
			for (String part : optionValue.split("[,\\n]")) {
				if (!part.contains(PART_SEPARATOR)) {
					throw new ProjectConfigurationException("Malformed pair list! Missing '" + PART_SEPARATOR
							+ "' in " + part + ".");
				}
				// The limit of 2 splits only at the first separator, so "a->b->c" gives key "a"
				// and value "b->c".
				String[] keyValue = part.split(PART_SEPARATOR, 2);
				// Both halves are trimmed, so "a -> b" and "a->b" parse to the same pair.
				result.add(keyValue[0].trim(), secondValueParser.apply(keyValue[1].trim()));
			}
		}
		return result;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		return getValueAsString(retrieveValue(codeScopeName));
	}

	@Override
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString(defaultValue);
	}

	/**
	 * Converts given pair-list to a string.
	 */
	public static String getValueAsString(Object value) {
		StringBuilder builder = new StringBuilder();
		// Any value that is not a PairList, including null, gives an empty string.
		if (value instanceof PairList<?, ?> pairList) {
			String separator;
			// The toggle only affects output; parsing trims spaces either way, so both forms read
			// back the same.
			if (EFeatureToggle.BMW_BUILD_SCRIPT_COMPATIBILITY_MODE.isEnabled()) {
				// the compatibility mode puts spaces around the separator
				separator = PART_SEPARATOR_WITH_SPACE;
			} else {
				separator = PART_SEPARATOR;
			}
			for (int i = 0; i < pairList.size(); i++) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(pairList.getFirst(i)).append(separator).append(pairList.getSecond(i));
			}
		}
		return builder.toString();
	}

	/** Parses the second half of every pair in the string value from the UI. */
	protected abstract T parseSecond(String value) throws ProjectConfigurationException;

	@Override
	public @NonNull String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		// Normalizing runs parseSecond on every value, so a value the subclass rejects makes
		// normalization fail.
		return getValueAsString(parseValue(value));
	}
}
