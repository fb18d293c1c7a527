package com.melnevo.core.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents the description of a finding type. */
@IndexValueClass
public class FindingTypeDescription implements Serializable {

	/**
	 * Instances are Serializable index values; this value must change if the serialized form
	 * changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String TOOL_PROPERTY = "tool";
	/**
	 * These names are used both as JSON keys and as the creator's parameter names, so renaming one
	 * affects stored and transferred data.
	 */
	private static final String PROPERTY_DESCRIPTIONS_PROPERTY = "propertyDescriptions";

	/** The unique name of the finding type. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The highlight description of the finding type. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The originating tool. */
	@JsonProperty(TOOL_PROPERTY)
	private final EAnalysisTool tool;

	/** Descriptions for the finding's property keys. */
	@JsonProperty(PROPERTY_DESCRIPTIONS_PROPERTY)
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** Constructor. */
	@JsonCreator
	public FindingTypeDescription(@JsonProperty(NAME_PROPERTY) String name,
								  @JsonProperty(DESCRIPTION_PROPERTY) String description,
								  @JsonProperty(TOOL_PROPERTY) EAnalysisTool tool) {
		this.name = name;
		this.description = description;
		this.tool = tool;
	}

	/** Constructor using a corresponding {@link FindingDescriptor}. */
	public FindingTypeDescription(FindingDescriptor findingDescriptor) {
		// Uses the readable name as the name, which the description override cache also looks up
		// by.
		this(findingDescriptor.getReadableName(), findingDescriptor.getDescription(), findingDescriptor.getTool());
		propertyDescriptions.putAll(findingDescriptor.getPropertyDescriptions());
	}

	/**
	 * Returns the highlight description of the finding type.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the unique name of the finding type.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the originating tool.
	 */
	public EAnalysisTool getTool() {
		return tool;
	}

	/**
	 * Sets a description for the given property key.
	 *
	 * @param key         the property key.
	 * @param description the description.
	 */
	public void setPropertyDescription(String key, String description) {
		propertyDescriptions.put(key, description);
	}

	/**
	 * Returns a description for the given property key if available. Otherwise returns {@code null}.
	 */
	public String getPropertyDescription(String key) {
		return propertyDescriptions.get(key);
	}

	/**
	 * Returns a map containing descriptions for all property keys descibed so far. The map is never {@code null}.
	 */
	public Map<String, String> getPropertyDescriptions() {
		// Returns the live map, so changes made by the caller affect this object.
		return propertyDescriptions;
	}
}
