package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base class for configurable objects such as {@link ConnectorConfiguration} or
 * {@link QualityIndicator}.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class ConfigurableObjectBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Options of this configurable object. */
    @JsonProperty
    private final @Nullable LinkedHashMap<String, String> options = new LinkedHashMap<>();

    /** Constructor. */
    protected ConfigurableObjectBase() {
        // nothing to do
    }

    /**
     * Copy constructor. Copies the options of the given configurable object,
     * if it is not null.
     */
    protected ConfigurableObjectBase(@Nullable ConfigurableObjectBase configurableObject) {
        // A null source or null option map leaves this object with an empty option map.
        if (configurableObject != null && configurableObject.options != null) {
            this.options.putAll(configurableObject.options);
        }
    }

    /** Returns all option names occurring in this element. */
    public UnmodifiableSet<String> getOptionNames() {
        // The null checks guard deserialization that may set the field to null; the mutators below
        // do no such check.
        if (options == null) {
            return CollectionUtils.emptySet();
        }

        return CollectionUtils.asUnmodifiable(options.keySet());
    }

    /** Returns the option value for the given name, or null if not contained. */
    public @Nullable String getOptionValue(String optionName) {
        if (options == null) {
            return null;
        }

        return options.get(optionName);
    }

    /** Sets the option value. */
    public void setOptionValue(String optionName, String optionValue) {
        options.put(optionName, optionValue);
    }

    /**
     * Removes all option values which have a key contained in the given set.
     *
     * @param optionNames The options to remove (this parameter is not
     *                    modified).
     */
    public void removeOptions(Set<String> optionNames) {
        options.keySet().removeAll(optionNames);
    }

    /** Removes the option with the given name from this element. */
    public void removeOption(String optionName) {
        options.remove(optionName);
    }

    /**
     * Returns the map of options.
     * <p>
     * Prefer {@link #getOptionValue(String)}, {@link #setOptionValue(String, String)},
     * {@link #getOptionNames()} and {@link #removeOption(String)}.
     */
    public @Nullable Map<String, String> getOptions() {
        // Returns the live map, so changes by the caller alter this object's options.
        return options;
    }

    /**
     * Sorts the option map in place according to a given list. Options not in the list
     * come first, followed by the listed options in the given order.
     *
     * @param configOptionsInDesiredOrder The config options (descriptors) in the desired order.
     */
    public void sortOptionMap(List<ConfigOptionDescriptorBase> configOptionsInDesiredOrder) {
        List<String> keysInDesiredOrder = configOptionsInDesiredOrder.stream()
                .map(ConfigurationItemBase::getName).toList();

        // Move the entries of the listed keys into a new map in the order of the list
        Map<String, String> orderedOptionsMap = new LinkedHashMap<>();
        for (String key : keysInDesiredOrder) {
            // A listed key absent from the map is added with a null value, so after sorting every
            // listed name is present.
            orderedOptionsMap.put(key, options.get(key));
            options.remove(key);
        }

        // Append the ordered entries after the remaining ones
        options.putAll(orderedOptionsMap);
    }
}
