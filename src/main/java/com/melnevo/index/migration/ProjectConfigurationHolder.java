package com.melnevo.index.migration;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The stored JSON of a project configuration as the project migrations read and write it: the connectors as
 * {@link ConnectorConfiguration}s, every other property as the plain JSON value it holds (maps, lists, strings,
 * numbers, booleans). A migration changes the connectors or properties it means to; everything else is written back
 * as it was read.
 */
public class ProjectConfigurationHolder {

	/** The JSON property of the connectors. */
	private static final String CONNECTORS_PROPERTY = "connectors";

	/** The connectors of the project, in their stored order; migrations change, replace and remove them in place. */
	@JsonProperty(CONNECTORS_PROPERTY)
	public List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** All other properties of the configuration, by name, in the order read or added. */
	private final Map<String, @Nullable Object> additionalProperties = new LinkedHashMap<>();

	/**
	 * Returns the properties other than the connectors. The map is the holder's own: removing or changing an entry
	 * changes what is serialized.
	 */
	@JsonAnyGetter
	public Map<String, @Nullable Object> getAdditionalProperties() {
		return additionalProperties;
	}

	/** Sets a property other than the connectors, replacing a value of the same name. */
	@JsonAnySetter
	public void setAdditionalProperty(String name, @Nullable Object value) {
		additionalProperties.put(name, value);
	}
}
