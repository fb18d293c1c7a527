/*
 * Describes a configuration option whose value is a set of strings, passing String as the element
 * type name to the collection base.
 */
package com.melnevo.core.analysis.configuration.model.option;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase<Set<String>> {

    public StringSetOptionDescriptor(ConfigExposed annotation, Field field) {
        super(annotation, field, String.class.getSimpleName());
    }

    public StringSetOptionDescriptor(String name, String description, boolean multilineText, IConfigOptionDescriptorBehaviour behaviour) {
        super(name, description, multilineText, behaviour, String.class.getSimpleName());
    }

    @Override
    protected Set<String> convertFromList(List<String> value) {
        // Keeps first-seen order and drops duplicates, so [a, b, a] becomes {a, b}.
        return new LinkedHashSet<>(value);
    }
}
