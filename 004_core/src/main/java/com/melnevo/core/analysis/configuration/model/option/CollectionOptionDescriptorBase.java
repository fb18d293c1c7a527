package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for option descriptors whose values are collections of strings.
 */
public abstract class CollectionOptionDescriptorBase<T extends Collection<String>> extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CollectionOptionDescriptorBase(ConfigExposed annotation, Field field, String typeName) {
		super(annotation, field, typeName);
	}

	/** Constructor. */
	public CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Constructor. */
	protected CollectionOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public void setValueAndDefaultValue(String optionValue, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		// The value is parsed and written back in escaped, delimited form, so the stored default
		// uses the same normalized text that retrieveValueAsString produces. An invalid value
		// throws before anything is stored.
		String valueAsString = getValueAsString((T) parseValue(optionValue));
		setValue(valueAsString, codeScopeName);
		defaultValue = valueAsString;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		if (value == null) {
			return null;
		}
		// The retrieved value is assumed to already be of collection type T; any other type fails
		// here with a ClassCastException.
		return getValueAsString((T) value);
	}

	/**
	 * Same as the base method, except that the collection is rendered through the escaping join,
	 * so it round-trips through parseValue.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString((T) defaultValue);
	}

	private String getValueAsString(T value) {
		// Elements are joined with the multi-value delimiter, escaping delimiters inside elements
		// so the split in parseStringToListOfStrings restores them.
		return StringUtils.concatWithEscapeCharacter(new ArrayList<>(value),
				CollectionUtils.MULTI_VALUE_DELIMITER);
	}

	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			List<String> results = parseStringToListOfStrings(optionValue);
			return convertFromList(results);
		} catch (IllegalArgumentException e) {
			// Parse errors from the splitting helpers are converted into configuration errors,
			// which is the exception callers of setValue handle.
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Splits the string into lines and for each line splits again by
	 * {@link CollectionUtils#MULTI_VALUE_DELIMITER} to return a single list of
	 * strings.
	 */
	public static List<String> parseStringToListOfStrings(@Nullable String optionValue) {
		// Newlines separate entries first, then each line may hold several delimited values, so
		// both "a\nb" and a single line of delimited values give [a, b].
		List<String> results = StringUtils.splitWithEscapeCharacter(optionValue, '\n');
		results = CollectionUtils.parseMultiValueStringToList(results, true);
		return results;
	}

	/**
	 * Converts the given list to the correct collection type to be put in the
	 * config.
	 *
	 * @return the collection containing entries of type <code>T</code>.
	 */
	protected abstract T convertFromList(List<String> results);

}
