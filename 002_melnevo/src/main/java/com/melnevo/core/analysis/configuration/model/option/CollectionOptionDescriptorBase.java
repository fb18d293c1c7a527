/*
 * Handles options whose value is a collection of strings by converting between one escaped text
 * form and the typed collection. Input text is split into entries and passed to the subclass's
 * convertFromList, and the reverse path joins elements with the multi-value delimiter.
 * setValueAndDefaultValue and normalizeValue both send text through parseValue and back, so their
 * results use the same delimiter-joined form. Parse failures reach callers as
 * ProjectConfigurationException.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Descriptor for an Collection option of the analysis profile.
 */
@SuppressWarnings("restriction")
public abstract class CollectionOptionDescriptorBase<T extends Collection<String>>
		extends ConfigOptionDescriptorBase {
	/** Don't forget to inspect this in case of changes. */
	private static final long serialVersionUID = 1;

	/** Annotation based constructor. */
	protected CollectionOptionDescriptorBase(ConfigExposed annotation, Field field, String typeName) {
		super(annotation, field, typeName);
	}

	/** Constructor. */
	protected CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour, String collectionType) {
		super(name, description, multilineText, behaviour, collectionType);
	}

	/** Constructor without behaviour for testing purposes */
	protected CollectionOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	@Override
	public void setValueAndDefaultValue(String optionValue, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		// Parses and re-joins the input first, so setValue receives the delimiter-joined form and
		// the default records that same string.
		String valueAsString = getValueAsString((T) parseValue(optionValue));
		setValue(valueAsString, codeScopeName);
		defaultValue = valueAsString;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		// A missing value stays null instead of becoming an empty string, matching the base class.
		if (value == null) {
			return null;
		}
		return getValueAsString((T) value);
	}

	@Override
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString((T) defaultValue);
	}

	private String getValueAsString(T value) {
		// Copies into a list for the joining helper; element order follows the collection's own
		// iteration order.
		return StringUtils.concatWithEscapeCharacter(new ArrayList<>(value), CollectionUtils.MULTI_VALUE_DELIMITER);
	}

	@Override
	public @NonNull String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		if (value == null) {
			return ""; // normalize null to the empty string/list
		}
		return getValueAsString((T) parseValue(value));
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			List<String> results = parseStringToListOfStrings(optionValue);

			// The subclass builds the concrete collection type T from the flat list of parsed
			// strings.
			return convertFromList(results);
		} catch (IllegalArgumentException e) {
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Helper method to parse a string representation of a list of Strings into an actual List of Strings.
	 */
	public static List<String> parseStringToListOfStrings(@Nullable String optionValue) {
		// Splits into lines first; the multi-value parser then splits each line further, so
		// newline-separated and delimiter-separated input both end up as one flat list.
		List<String> results = StringUtils.splitWithEscapeCharacter(optionValue, '\n');
		results = CollectionUtils.parseMultiValueStringToList(results, true);
		return results;
	}

	/**
	 * Called by parseValue with the flat string list; the result is what gets stored as the option
	 * value.
	 */
	protected abstract T convertFromList(List<String> values);
}
