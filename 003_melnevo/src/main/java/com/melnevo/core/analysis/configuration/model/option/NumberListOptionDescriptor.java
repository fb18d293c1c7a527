/*
 * Parses a separated list of numbers through a per-element mapper and writes lists back as
 * comma-joined text without spaces. The retrieved value and the default are rendered the same way,
 * and a missing value renders as null.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.Serial;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** List of numbers, which are stored in a comma separated String representation. */
public class NumberListOptionDescriptor<NUMBER_TYPE extends Number> extends ConfigOptionDescriptorBase {
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized. It is null in descriptors built by the Json creator and is set only by the
	 * other constructor.
	 */
	@JsonIgnore
	private final Function<String, NUMBER_TYPE> mapper;

	/**
	 * Parsing of the individual numbers is done using 'mapper'.
	 */
	public NumberListOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
			Function<String, NUMBER_TYPE> mapper, String collectionType) {
		super(name, description, false, behaviour, collectionType);
		this.mapper = mapper;
	}

	@JsonCreator
	public NumberListOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
		this.mapper = null;
	}

	@Override
	protected List<NUMBER_TYPE> parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// The text is split into strings first, and the mapper then turns each string into a
			// number.
			List<String> valueStringList = CollectionUtils.parseMultiValueStringToList(optionValue, true);
			return valueStringList.stream().map(mapper).collect(CollectionUtils.toArrayList());
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid number for option %s: %s".formatted(getName(), optionValue),
					e);
		}
	}

	@Override
	public @Nullable String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		// Returns null, not empty text, when no value is stored.
		if (value == null) {
			return null;
		}
		return getValueAsString((List<NUMBER_TYPE>) value);
	}

	@Override
	public @Nullable String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString((List<NUMBER_TYPE>) defaultValue);
	}

	private String getValueAsString(@NonNull List<NUMBER_TYPE> value) {
		// Joins with a bare comma, so a list of 1, 2 and 3 becomes "1,2,3".
		return value.stream().map(Objects::toString).collect(Collectors.joining(","));
	}

}
