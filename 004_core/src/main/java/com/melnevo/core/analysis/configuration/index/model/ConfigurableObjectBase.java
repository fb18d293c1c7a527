package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A base class for objects which may be configured by the user.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class ConfigurableObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the options property on the JSON API */
	public static final String OPTIONS_PROPERTY = "options";

	/**
	 * Insertion order is kept, which sortOptionMap relies on. The field is marked nullable, but
	 * both constructors always set it.
	 */
	@JsonProperty(OPTIONS_PROPERTY)
	private final @Nullable LinkedHashMap<String, String> options;

	/** Constructor */
	protected ConfigurableObjectBase() {
		options = new LinkedHashMap<>();
	}

	/**
	 * Copy constructor.
	 */
	protected ConfigurableObjectBase(@Nullable ConfigurableObjectBase configurableObject) {
		// A copy made from null, or from a source without options, starts out empty.
		options = new LinkedHashMap<>();
		if (configurableObject == null || configurableObject.options == null) {
			return;
		}

		options.putAll(configurableObject.options);
	}

	/** Returns the names of all configured options. */
	public UnmodifiableSet<String> getOptionNames() {
		if (options == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(options.keySet());
	}

	/**
	 * Returns the option value for the given option or <code>null</code> if it was not configured. The value is not
	 * checked for null or empty string.
	 */
	public @Nullable String getOptionValue(String optionName) {
		if (options == null) {
			return null;
		}
		return options.get(optionName);
	}

	/** Sets the given options to the given values. */
	public void setOptionValue(String optionName, String optionValue) {
		this.options.put(optionName, optionValue);
	}

	/** Removes all options with the given names. */
	public void removeOptions(Set<String> optionNames) {
		options.keySet().removeAll(optionNames);
	}

	/** Removes the option with the given name. */
	public void removeOption(String optionName) {
		options.remove(optionName);
	}

	public @Nullable Map<String, String> getOptions() {
		return options;
	}

	/** Sorts the options of a specified ConfigurableObjectBase analog to the given Descriptor */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> configOptionsInDesiredOrder) {
		List<String> keysInDesiredOrder = configOptionsInDesiredOrder.stream()
																	 .map(ConfigurationItemBase::getName)
																	 .toList();
		// Keys from the descriptor come first, in its order; keys the descriptor does not list
		// keep their relative order after them. A descriptor key that is absent from the options
		// is inserted with a null value.
		Map<String, String> orderedOptionsMap = new LinkedHashMap<>();
		for (String key : keysInDesiredOrder) {
			orderedOptionsMap.put(key, options.get(key));
			options.remove(key);
		}
		options.putAll(orderedOptionsMap);
	}
}
