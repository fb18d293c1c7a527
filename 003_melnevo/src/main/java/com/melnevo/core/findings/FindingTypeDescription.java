package com.melnevo.core.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.Language;

/** Describes a finding type, i.e. a rule and its description. */
@IndexValueClass
public class FindingTypeDescription implements Serializable {

    /** Serial version UID for the serialization. */
    private static final long serialVersionUID = 1L;

    /** The name of the rule. */
    @JsonProperty
    private final String name;

    /** The description of the rule in markdown format. */
    @JsonProperty
    @Language("md")
    private final String description;

    /**
     * The {@link EAnalysisTool} which identifies the tool the rule belongs to.
     */
    @JsonProperty
    private final EAnalysisTool tool;

    /**
     * Map that stores IDs and corresponding descriptions for instantiations of the finding type.
     */
    @JsonProperty
    private final Map<String, String> propertyDescriptions = new HashMap<>();

    /** Constructs a {@link FindingTypeDescription}. */
    @JsonCreator
    public FindingTypeDescription(@JsonProperty String name, @JsonProperty String description,
                                  @JsonProperty EAnalysisTool tool) {
        // Any of the three values may be null; nothing here checks them, and the getters return
        // them as they are.
        this.name = name;
        this.description = description;
        this.tool = tool;
    }

    /** Constructs a {@code FindingTypeDescription} from a {@link FindingDescriptor}. */
    public FindingTypeDescription(FindingDescriptor findingDescriptor) {
        this(findingDescriptor.getReadableName(), findingDescriptor.getDescription(), findingDescriptor.getTool());
        // Property descriptions are copied into this instance's own map, so later changes to the
        // descriptor's map do not reach it. The JSON constructor leaves the map empty; Jackson
        // fills it through the field annotation.
        propertyDescriptions.putAll(findingDescriptor.getPropertyDescriptions());
    }

    /** Returns the description which uses the markdown format. */
    @Language("md")
    public String getDescription() {
        return description;
    }

    /** Returns the guideline name. */
    public String getName() {
        return name;
    }

    /** Returns the tool the finding type belongs to. */
    public EAnalysisTool getTool() {
        return tool;
    }

    /**
     * Sets the given description for the given property name.
     */
    public void setPropertyDescription(String propertyName, String description) {
        // Setting a name that already exists replaces its previous description.
        propertyDescriptions.put(propertyName, description);
    }

    /** Returns map that stores IDs and corresponding descriptions for instantiations of the finding type. */
    public Map<String, String> getPropertyDescriptions() {
        // Returns the live map, not a copy, so callers that modify it change this description too.
        // Marking the object final does not stop that.
        return propertyDescriptions;
    }
}
