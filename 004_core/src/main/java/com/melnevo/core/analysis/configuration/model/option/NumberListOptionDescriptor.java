/*
 * Describes a configuration option whose value is a list of numbers. It parses a multi-value
 * string through a string-to-number mapper supplied by the caller. It renders stored or default
 * lists back as comma-joined text. Value lookup and defaults come from ConfigOptionDescriptorBase,
 * while this class supplies the per-element conversion and the string form.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NumberListOptionDescriptor<NUMBER_TYPE extends Number>
		extends ConfigOptionDescriptorBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Excluded from JSON because a function has no JSON form, and descriptors built by the Jackson
	 * constructor hold null here.
	 */
	@JsonIgnore
	private final Function<String, NUMBER_TYPE> mapper;

	/**
	 * Creates an option descriptor with the given behaviour and number type name.
	 *
	 * @param mapper Used to convert from a string list to a list of numbers.
	 */
	public NumberListOptionDescriptor(String optionName, String optionDocumentation,
									  IConfigOptionDescriptorBehaviour behaviour, Function<String, NUMBER_TYPE> mapper,
									  String numberType) {
		super(optionName, optionDocumentation, false, behaviour, numberType);
		this.mapper = mapper;
	}

	@JsonCreator
	public NumberListOptionDescriptor(@JsonProperty("name") String optionName,
									  @JsonProperty("description") String optionDocumentation) {
		super(optionName, optionDocumentation);
		this.mapper = null;

	}

	@Override
	protected List<NUMBER_TYPE> parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// The multi-value string is first split into element strings by CollectionUtils, and
			// mapper then converts each element string into a number.
			List<String> valueStringList = CollectionUtils.parseMultiValueStringToList(optionValue, true);
			return valueStringList.stream().map(mapper).collect(CollectionUtils.toArrayList());
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException(
					"Invalid number for option %s: %s".formatted(getName(), optionValue), e);
		}
	}

	@Override
	public @Nullable String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		// A missing value for the scope stays null instead of becoming an empty string, which
		// keeps "unset" distinct from an empty list.
		if (value == null) {
			return null;
		}
		return getValueAsString((List<NUMBER_TYPE>) value);
	}

	/** Retrieves the default value of this option as a string. */
	@Override
	public @Nullable String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString((List<NUMBER_TYPE>) defaultValue);
	}

	private String getValueAsString(@NonNull List<NUMBER_TYPE> value) {
		// Each element is rendered with Objects::toString, so [1, 25] becomes "1,25" and an empty
		// list becomes an empty string.
		return value.stream().map(Objects::toString).collect(Collectors.joining(","));
	}

}
