package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for configurable objects which are identified by a name, such as analysis profiles, analysis groups or
 * metric threshold configurations.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** Name of the name property on the JSON API. */
	private static final String NAME_PROPERTY = "name";

	/** The name of this object. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns the name of this object. */
	public String getName() {
		return name;
	}
}
