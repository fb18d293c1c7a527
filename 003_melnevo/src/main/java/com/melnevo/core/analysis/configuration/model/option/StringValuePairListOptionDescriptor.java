/*
 * Describes an option holding a list of string pairs. It reuses the pair-list parsing of its base
 * class and keeps the second element of each pair as plain text.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.Serial;
import java.lang.reflect.Field;

import org.solmerio.lib.commons.collections.PairList;

/** A List of key value pairs containing the same kind of data */
public class StringValuePairListOptionDescriptor extends PairListOptionDescriptorBase<String> {

	@Serial
	private static final long serialVersionUID = 1L;

	public StringValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, String.class);
	}

	@JsonCreator
	public StringValuePairListOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	/**
	 * An identity mapping, so the second element of each pair is stored as the raw text.
	 */
	@Override
	protected String parseSecond(String value) {
		return value;
	}

	/**
	 * Parses string based pairlist
	 */
	public static PairList<String, String> parseFromString(String optionValue) throws ProjectConfigurationException {
		// Static helper that parses text with the base class's parser and an identity mapping for
		// values, so callers can read such pairs without creating a descriptor.
		return PairListOptionDescriptorBase.parseFromString(optionValue, value -> value);
	}
}
