package com.melnevo.core.analysis.configuration.model.option;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of string values, where the value is entered in a text field using a textual delimited representation.
 */
public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase<Set<String>> {

	/**
	 * Creates a new set of strings property used for config options on {@link IConfiguration} classes.
	 */
	public StringSetOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, "Set<String>");
	}

	/**
	 * Constructor with an explicit behaviour.
	 */
	public StringSetOptionDescriptor(String name, String description, boolean multilineText,
									 IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	@Override
	protected Set<String> convertFromList(List<String> value) {
		// Duplicates collapse into one entry and the input order is lost.
		return new HashSet<>(value);
	}

}
